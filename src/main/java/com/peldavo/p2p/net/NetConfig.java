/*
 * Supplies the networking beans other code injects: timeout values, a daemon-thread task
 * scheduler, a new CompletableFuture per request, and the transport protocol choice. Values come
 * from a client properties file in the working directory and a properties file on the classpath.
 * Defaults apply when a key is missing. The reply timeout and the extra delay are combined into
 * one publish timeout in milliseconds.
 */
package com.peldavo.p2p.net;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@PropertySource({"file:./p2p-client.properties",
        "classpath:/p2p-network.properties"})
public class NetConfig {

    @Value("${com.peldavo.p2p.message.timeout:600}")
    private int messageTimeout;

    @Value("${com.peldavo.p2p.message.reply.timeout:5}")
    private int messageReplyTimeout;

    @Value("${com.peldavo.p2p.message.reply.extra.delay:5}")
    private int messageReplyExtraDelay;

    @Value("${com.peldavo.p2p.message.transport.protocol:tcp}")
    private String messageTransportProtocol;

    // Threads are daemons, so a pending scheduled task never keeps the JVM alive. Names run
    // timeoutScheduler1, timeoutScheduler2 and so on, counted per scheduler bean.
    @Bean
    public TaskScheduler scheduler() {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();

        threadPoolTaskScheduler.setThreadFactory(new ThreadFactory() {

            private final AtomicInteger threadNumber = new AtomicInteger(1);
            private final String namePrefix = "timeoutScheduler";

            @Override
            public Thread newThread(Runnable runnable) {
                Thread t = Executors.defaultThreadFactory().newThread(runnable);
                t.setDaemon(true);
                t.setName(namePrefix + threadNumber.getAndIncrement());
                return t;
            }
        });
        return threadPoolTaskScheduler;
    }

    @Bean
    public int messageTimeout() {
        return messageTimeout;
    }

    @Bean
    public int messageReplyTimeout() {
        return messageReplyTimeout;
    }

    @Bean
    public int messageReplyExtraDelay() {
        return messageReplyExtraDelay;
    }

    // Adds the reply timeout to the extra delay before converting to milliseconds: with the
    // defaults 5 and 5 the result is (5 + 5) * 1000 = 10000 ms.
    @Bean
    public long messagePublishTimeoutMillis() {
        return (messageReplyTimeout + messageReplyExtraDelay) * 1000;
    }

    // Prototype scope makes every lookup or injection return a new, uncompleted future, so no two
    // callers share a completion.
    @Bean
    @Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public CompletableFuture<Optional<Object>> completableFuture() {
        return new CompletableFuture<>();
    }

    // The value is lowercased to match the lowercase enum constants, so "UDP" selects udp. A name
    // that matches no constant, such as "sctp", falls back to tcp instead of failing bean
    // creation.
    @Bean
    public TransportProtocol transportProtocol() {
        try {
            return TransportProtocol.valueOf(messageTransportProtocol.toLowerCase());
        } catch (IllegalArgumentException e) {
            return TransportProtocol.tcp;
        }
    }
}
