/*
 * The id and address of a peer in a Serializable form, without its time or state.
 */
package com.peldavo.p2p.peer.entity;

import com.peldavo.p2p.peer.PeerUtils;

import java.io.Serializable;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class PeerDto implements Serializable {
    private String peerId;
    private NetAddress peerAddress;

    private PeerDto() {
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public NetAddress getPeerAddress() {
        return peerAddress;
    }

    public void setPeerAddress(NetAddress peerAddress) {
        this.peerAddress = peerAddress;
    }

    @Override
    public String toString() {
        // Prints only the address, so this throws NullPointerException before setPeerAddress has
        // been called.
        return "PeerDto{" +
                "peerAddress=" + PeerUtils.getAddressStr(peerAddress) +
                '}';
    }
}
