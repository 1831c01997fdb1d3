package com.peldavo.p2p.peer.entity;

import java.io.Serializable;

/**
 * Payload of the ECDH handshake reply: the replying peer's public key and the AES initialization
 * vector.
 */
public final class EcdhMessagePayloadDto implements Serializable {
    /**
     * Both arrays are stored and returned as given, with no copy, so the caller and this object
     * share them.
     */
    private byte[] ecdhPublicKey;
    /**
     * For AES/CBC this must be 16 bytes.
     */
    private byte[] initializationVector;

    public byte[] getEcdhPublicKey() {
        return ecdhPublicKey;
    }

    public void setEcdhPublicKey(byte[] ecdhPublicKey) {
        this.ecdhPublicKey = ecdhPublicKey;
    }

    public byte[] getInitializationVector() {
        return initializationVector;
    }

    public void setInitializationVector(byte[] initializationVector) {
        this.initializationVector = initializationVector;
    }
}
