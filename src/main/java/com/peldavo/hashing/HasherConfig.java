/*
 * Spring configuration that supplies a Sha256Hasher as the Hasher bean.
 */
package com.peldavo.hashing;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class HasherConfig {
    /**
     * Spring's default singleton scope shares one instance with every Hasher injection point.
     */
    @Bean
    public Hasher hasher() {
        return new Sha256Hasher();
    }
}
