/*
 * Contract of the central peer coordinator. It starts and closes the peer layer, hands out sets of
 * connected and disconnected peers, and answers each incoming message type through a matching
 * method named with the Received suffix. Outgoing work goes through methods such as connect,
 * broadCast, requestDataBlock, sendPeerSeedingMessage and sendReplicationMessage. Workers in this
 * package drive it: the connection worker checks isConnectedPeersRequired and connects to
 * disconnected peers, and the exploration worker sends GetPeers to connected ones.
 */
package com.peldavo.p2p.peer;

import com.peldavo.p2p.datafile.entity.DataBlock;
import com.peldavo.p2p.net.NetFuture;
import com.peldavo.p2p.net.P2PHandler;
import com.peldavo.p2p.net.error.P2PHandlerException;
import com.peldavo.p2p.net.error.SendMessageException;
import com.peldavo.p2p.net.message.BroadCastMessage;
import com.peldavo.p2p.net.message.ConnectMessage;
import com.peldavo.p2p.net.message.DataBlockRequestMessage;
import com.peldavo.p2p.net.message.DataBlockResponseMessage;
import com.peldavo.p2p.net.message.DisconnectMessage;
import com.peldavo.p2p.net.message.EcdhHandShakeMessage;
import com.peldavo.p2p.net.message.EcdhHandShakeReplyMessage;
import com.peldavo.p2p.net.message.EcdsaHandShakeMessage;
import com.peldavo.p2p.net.message.EcdsaHandShakeReplyMessage;
import com.peldavo.p2p.net.message.GetDataInfoMessage;
import com.peldavo.p2p.net.message.GetDataInfoReplyMessage;
import com.peldavo.p2p.net.message.GetPeersMessage;
import com.peldavo.p2p.net.message.P2PMessage;
import com.peldavo.p2p.net.message.PeerSeedingMessage;
import com.peldavo.p2p.net.message.PeerSeedingReplyMessage;
import com.peldavo.p2p.net.message.ReplicationMessage;
import com.peldavo.p2p.net.message.SendPeersMessage;
import com.peldavo.p2p.peer.entity.DataInfo;
import com.peldavo.p2p.peer.entity.DataInfoDto;
import com.peldavo.p2p.peer.entity.Peer;
import com.peldavo.p2p.peer.entity.PeerDto;
import com.peldavo.p2p.peer.entity.ReplicationDto;
import com.peldavo.p2p.peer.error.AddPeerException;
import com.peldavo.p2p.peer.error.ConnectPeerException;
import com.peldavo.p2p.peer.error.DataBlockNotFoundException;
import com.peldavo.p2p.peer.error.DataBlockResponseException;
import com.peldavo.p2p.peer.error.DataInfoNotFoundException;
import com.peldavo.p2p.peer.error.GetDataInfoReplyException;
import com.peldavo.p2p.peer.error.NoConnectedPeerFoundException;
import com.peldavo.p2p.peer.error.SendPeersException;

import java.security.KeyPair;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PeerManager {

    void start() throws ConnectPeerException;

    void close();

    void addPeer(String peerId, String peerAddress) throws AddPeerException;

    void addPeer(String peerId, String ip, String host, int port) throws AddPeerException;

    /**
     * PeerManagerAspect calls this with the id and address fields of a received message, together
     * with the handler passed next to that message.
     */
    void handleDetectedPeer(String peerId, String ip, String host, int port, P2PHandler handler) throws AddPeerException, P2PHandlerException;

    /**
     * The exploration worker sends its GetPeers request to the clients in this set.
     */
    Set<PeerClient> getHandfulOfConnectedPeers();

    /**
     * The connection worker calls this with candidation false and tries to connect to each peer
     * returned.
     */
    Set<Peer> getHandfulOfDisconnectedPeers(boolean candidation);

    Set<PeerDto> getHandfulOfPeersForSendPeerMessage(String peerId);

    void setPeerLastMessageTime(String peerId, Date timeAccepted);

    void connectReceived(ConnectMessage message, List<DataInfoDto> dataInfoDto) throws ConnectPeerException;

    void disconnectReceived(DisconnectMessage message);

    /**
     * In each connection worker round, the flag is true for at most one peer: the one that
     * consumes a pending connect request.
     */
    void connect(Peer peer, boolean connectRequestReceived);

    /**
     * When this returns false, the connection worker skips its round unless a connect request is
     * pending.
     */
    boolean isConnectedPeersRequired();

    void getPeersReceived(GetPeersMessage message, Set<PeerDto> peers) throws SendPeersException;

    void peersReceived(SendPeersMessage sendPeersMessage);

    Map<Peer, List<Long>> getPeersWithHash(String hash);

    Set<PeerDto> getPeerDtosWithHash(String hash);

    DataInfo askDataInfoFromPeers(String hash) throws DataInfoNotFoundException;

    void getDataInfoMessageReceived(GetDataInfoMessage message, DataInfo dataInfo) throws GetDataInfoReplyException;

    void connectedPeersConnectionTest();

    /**
     * Returns a future for the response message instead of a finished response.
     */
    NetFuture<DataBlockResponseMessage> requestDataBlock(DataBlock dataBlock) throws DataBlockNotFoundException, NoConnectedPeerFoundException;

    void dataBlockRequestReceived(DataBlockRequestMessage message, byte[] data) throws DataBlockResponseException;

    void getDataInfoReplyMessageReceived(GetDataInfoReplyMessage message);

    void ecdhHandshakeReceived(EcdhHandShakeMessage message);

    void ecdhHandshakeReplyReceived(EcdhHandShakeReplyMessage message, KeyPair keys);

    void ecdsaHandshakeMessageReceived(EcdsaHandShakeMessage message);

    List<Peer> sendPeerSeedingMessage(Peer peer);

    void peerSeedingMessageReceived(PeerSeedingMessage message, Set<PeerDto> peers);

    /**
     * Returns a list, so the aspect's pointcut, which matches only void methods ending in
     * Received, does not select it.
     */
    List<Peer> peerSeedingReplyReceived(PeerSeedingReplyMessage message);

    void ecdsaHandshakeReplyMessageReceived(EcdsaHandShakeReplyMessage message);

    void broadCast(P2PMessage message) throws SendMessageException;

    void broadCastMessageReceived(BroadCastMessage<?> message) throws SendMessageException;

    void replicationMessageReceived(ReplicationMessage message);

    void sendReplicationMessage(ReplicationDto replicationDto);

    Map<String, Integer> getHashState(String hash);
}
