/*
 * Loads three settings from p2p-network.properties on the classpath and exposes each as a String
 * bean carrying a qualifier, so other components can inject the update server URL, package name or
 * version by that qualifier.
 */
package com.peldavo.p2p.client;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:/p2p-network.properties")
public class P2PNetworkConfig {

    /**
     * The fields are filled before the bean methods run, and each method returns its field
     * unchanged.
     */
    @Value("${com.peldavo.p2p.client.update.server.url}")
    private String updateServerUrl;

    @Value("${com.peldavo.p2p.client.version}")
    private String appVersion;

    @Value("${com.peldavo.p2p.package.name}")
    private String packageName;

    @Bean
    @Qualifier("updateServerUrl")
    public String getUpdateServerUrl(){
        return updateServerUrl;
    }

    @Bean
    @Qualifier("packageName")
    public String getPackageName(){
        return packageName;
    }
    @Bean
    @Qualifier("appVersion")
    public String appVersion(){
        return appVersion;
    }


}
