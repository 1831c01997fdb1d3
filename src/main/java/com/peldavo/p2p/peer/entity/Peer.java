/*
 * A peer identified only by its id, with an address, the time of its last message and a connection
 * state. Each context lookup gives a new instance.
 */
package com.peldavo.p2p.peer.entity;

import com.peldavo.p2p.peer.PeerUtils;

import java.util.Date;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
@Qualifier("peer")
public final class Peer implements Cloneable {
    private String peerId;
    private NetAddress peerAddress;
    private Date lastMessageTime;
    /**
     * New peers start disconnected until a caller changes the state.
     */
    private State connectionState = State.disconnected;

    private Peer() {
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

    void setPeerAddress(NetAddress peerAddress) {
        this.peerAddress = peerAddress;
    }

    public Date getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(Date lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public State getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(State connectionState) {
        this.connectionState = connectionState;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Peer peer = (Peer) o;
        // Identity is the id alone: two peers with the same id and different addresses are equal.
        // The repository's map lookups and containsValue rely on this.
        return Objects.equals(peerId, peer.peerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(peerId);
    }

    @Override
    public Peer clone() throws CloneNotSupportedException {
        return (Peer) super.clone();
    }

    @Override
    public String toString() {
        // The prefix is the hex of the id-based hash, so peers with equal ids print the same
        // prefix.
        return "Peer(" + Integer.toHexString(this.hashCode()) + "){" +
                "peerAddress=" + getPeerAddressStr() +
                ", state=" + connectionState +
                ", id=" + peerId +
                '}';
    }

    public String getPeerAddressStr() {
        return PeerUtils.getAddressStr(peerAddress);
    }

    public enum State {
        connected, pending, disconnected
    }
}
