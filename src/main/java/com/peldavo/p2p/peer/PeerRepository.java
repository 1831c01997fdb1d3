/*
 * Package-private store of known peers and their per-peer ECDH key pairs. Its peer counts are what
 * the exploration worker checks.
 */
package com.peldavo.p2p.peer;

import com.peldavo.p2p.peer.entity.Peer;
import com.peldavo.p2p.peer.entity.PeerFactory;
import com.peldavo.p2p.peer.error.PeerCreationException;

import java.security.KeyPair;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

interface PeerRepository {

    void add(Peer peer);

    List<Peer> loadFromFile(PeerFactory peerFactory) throws PeerCreationException;

    /**
     * The exploration worker passes a cutoff of now minus its age limit in hours.
     */
    int getValidUpdateTimePeerCount(LocalDateTime minimumUpdateTime);

    int getConnectedPeersCount();

    int getPeersCount();

    List<Peer> addAll(Set<Peer> peerList);

    Peer getPeer(String peerId);

    KeyPair getEcdhKeys(String peerId);

    void addEcdhKeys(String peerId, KeyPair keys);

    boolean isInPeerMap(Peer peer);

    void close();

    void remove(Peer peer);
}
