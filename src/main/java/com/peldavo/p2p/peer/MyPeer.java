/*
 * This node's own listening server, a singleton service that extends the network server and is run
 * as a Runnable. run starts the server on the address and id of the injected "clientPeer" peer.
 * The class also holds this node's ECDSA key pair, stored by setECDSAKeys and read back through
 * the two getters. If starting fails, run logs the error and passes it to the callback given to
 * setOnExceptionCallback instead of rethrowing it.
 */
package com.peldavo.p2p.peer;

import com.peldavo.p2p.net.NetworkServer;
import com.peldavo.p2p.net.TransportProtocol;
import com.peldavo.p2p.net.error.ServerConnectException;
import com.peldavo.p2p.peer.entity.Peer;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public final class MyPeer
        extends NetworkServer
        implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(MyPeer.class);

    private final Peer peer;

    private PublicKey ecdsaPublicKey;

    private PrivateKey ecdsaPrivateKey;


    @Autowired
    public MyPeer(@Qualifier("clientPeer") Peer peer,
                  ApplicationContext context,
                  TransportProtocol transportProtocol) {
        super(context, transportProtocol);
        this.peer = peer;
    }

    public Peer getPeer() {
        return peer;
    }

    /**
     * Must be set before run, because the failure branch in run calls it without checking for
     * null.
     */
    private Consumer<Exception> onExceptionCallback;

    @Override
    public void run() {
        logger.info("Starting my peer [{}] address [{}]...", peer.getPeerId(), peer.getPeerAddressStr());
        try {
            // The server is bound to this peer's address and identified by its peer id.
            super.start(peer.getPeerAddress(), peer.getPeerId());
        } catch (ServerConnectException e) {
            logger.error("Error while running my peer: [{}]", e.getMessage(), e);
            onExceptionCallback.accept(e);
        }
    }

    /**
     * Splits the pair into the two fields; until this is called, both getters return null.
     */
    public void setECDSAKeys(KeyPair keys) {
        ecdsaPublicKey = keys.getPublic();
        ecdsaPrivateKey = keys.getPrivate();
    }

    public PublicKey getPublicKey(){
        return this.ecdsaPublicKey;
    }

    public PrivateKey getPrivateKey(){
        return this.ecdsaPrivateKey;
    }

    public void setOnExceptionCallback(Consumer<Exception> onExceptionCallback) {
        this.onExceptionCallback = onExceptionCallback;
    }

}
