/*
 * Prototype-scoped factory that prepares one delegated handler for a DatagramSocket, registering
 * the shared UDP traffic counter and a UDP message handler with it. initReceiver starts handling
 * datagrams, and initSender passes the socket with a remote host and port. Both return the same
 * handler, so calling both on one initializer yields a single object.
 */
package com.peldavo.p2p.net;

import java.net.DatagramSocket;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
final class P2PNetworkUdpInitializer {

    private final DelegatedP2PMessageHandler handler;

    @Autowired
    P2PNetworkUdpInitializer(ApplicationContext context, P2PWireTrafficStats stats,
    		UdpP2PMessageHandler udpP2PMessageHandler) {

        handler = context.getBean(DelegatedP2PMessageHandler.class);
        handler.addHandler(stats.udp);
        handler.addHandler(udpP2PMessageHandler);
    }

    P2PHandler initReceiver(DatagramSocket socket, Consumer<P2PHandler> closeCallback) {
        handler.handle(socket, closeCallback);
        return handler;
    }

    P2PHandler initSender(DatagramSocket socket, String host, int port) {
        handler.setSocket(socket, host, port);
        return handler;
    }
}
