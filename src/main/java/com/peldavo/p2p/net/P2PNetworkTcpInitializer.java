/*
 * Prototype-scoped factory that prepares one delegated handler for a TCP socket, registering the
 * shared TCP traffic counter and a TCP message handler with it at construction. initReceiver
 * starts handling incoming data on the socket, and initSender attaches the socket for output. Both
 * return the same handler object, so one initializer serves one connection in both directions.
 */
package com.peldavo.p2p.net;

import com.peldavo.p2p.net.error.P2PHandlerException;

import java.net.Socket;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
final class P2PNetworkTcpInitializer {

    private final DelegatedP2PMessageHandler handler;

    @Autowired
    P2PNetworkTcpInitializer(ApplicationContext context, P2PWireTrafficStats stats,
    		TcpP2PMessageHandler tcpP2PMessageHandler) {

        // P2PWireTrafficStats is a singleton component, so every TCP handler registers the same
        // tcp counter.
        handler = context.getBean(DelegatedP2PMessageHandler.class);
        handler.addHandler(stats.tcp);
        handler.addHandler(tcpP2PMessageHandler);
    }

    P2PHandler initReceiver(Socket socket, Consumer<P2PHandler> closeCallback) throws P2PHandlerException {
        handler.handle(socket, closeCallback);
        return handler;
    }

    P2PHandler initSender(Socket socket) throws P2PHandlerException {
        handler.setSocket(socket);
        return handler;
    }
}
