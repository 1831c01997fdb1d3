/*
 * Outgoing connection to one remote peer, a prototype-scoped client with one Peer fixed at
 * construction. It opens its connection on demand and sends raw bytes over it. Calls to
 * sendMessage on one client run one at a time, and a failed send is retried once on a new
 * connection. The client also holds per-peer session values that other code sets and reads: an
 * ECDH secret, the peer's ECDSA public key and an AES initialization vector.
 */
package com.peldavo.p2p.peer;

import com.peldavo.p2p.net.NetworkClient;
import com.peldavo.p2p.net.TransportProtocol;
import com.peldavo.p2p.net.error.ClientConnectException;
import com.peldavo.p2p.net.error.P2PHandlerException;
import com.peldavo.p2p.net.error.SendMessageException;
import com.peldavo.p2p.peer.entity.Peer;

import java.security.PublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public final class PeerClient
        extends NetworkClient {

    private static final Logger logger = LoggerFactory.getLogger(PeerClient.class);

    private final Peer peer;

    private byte[] ecdhSecret;

    private PublicKey ecdsaPublicKey;

    private byte[] aesInitializationVector;

    @Autowired
    public PeerClient(ApplicationContext context,
                      TransportProtocol transportProtocol,
                      Peer peer) {
        super(context, transportProtocol);
        this.peer = peer;
    }

    /**
     * The client's lock is held for the whole attempt, retry included, so a second caller waits
     * until the first send has finished or failed.
     */
    public synchronized void sendMessage(byte[] message) throws SendMessageException, ClientConnectException, P2PHandlerException {
        logger.debug("Sending message to [{}]", PeerUtils.getAddressStr(peer.getPeerAddress()));
        sendWithRetry(message);
    }

    /**
     * Only SendMessageException triggers the retry. ClientConnectException or P2PHandlerException
     * from the first start call goes straight to the caller, and so does any failure in the second
     * attempt.
     */
    private void sendWithRetry(byte[] message) throws SendMessageException, ClientConnectException, P2PHandlerException {
        start(); //starts only if not started so far
        try {
            sendHandler.send(message); //first try
        } catch (SendMessageException e) {
            //try to send again in a new connection (1 time only)
            close();
            // Closing first drops the failed connection, so the start call inside send opens a new
            // one instead of reusing the broken one.
            send(message);
        }
    }

    private void send(byte[] message) throws SendMessageException, ClientConnectException, P2PHandlerException {
        start();
        sendHandler.send(message);
    }

    /**
     * Compares peer ids only; the peer's address plays no part in the match.
     */
    public boolean isHandlerFor(String peerId) {
        return peer.getPeerId().equals(peerId);
    }

    /**
     * Uses the host address and port stored on the peer given at construction.
     */
    public void start() throws ClientConnectException, P2PHandlerException {
        super.start(peer.getPeerAddress().getAddress(), peer.getPeerAddress().getPort());
    }

    public Peer getPeer() {
        return peer;
    }

    @Override
    public String toString() {
        return "PeerClient(" + this.hashCode() + "){" + this.peer.toString() + '}';
    }

    /**
     * The getters and setters for these byte arrays hand over the same array instance with no
     * copy, so changes to it are visible on both sides.
     */
    public byte[] getEcdhSecret() {
        return ecdhSecret;
    }

    public void setEcdhSecret(byte[] ecdhSecret) {
        this.ecdhSecret = ecdhSecret;
    }

    public PublicKey getEcdsaPublicKey() {
        return ecdsaPublicKey;
    }

    public void setEcdsaPublicKey(PublicKey ecdsaPublicKey) {
        this.ecdsaPublicKey = ecdsaPublicKey;
    }

    public byte[] getAesInitializationVector() {
        return aesInitializationVector;
    }

    public void setAesInitializationVector(byte[] aesInitializationVector) {
        this.aesInitializationVector = aesInitializationVector;
    }

}
