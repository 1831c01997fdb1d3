/*
 * Declares a P2P client's lifecycle and one callback per kind of inbound network message.
 * Extending AutoCloseable lets callers manage a client with try-with-resources. Callbacks that can
 * fail declare specific checked exceptions, so a caller dispatching messages must handle each kind
 * separately.
 */
package com.peldavo.p2p.client;

import com.peldavo.p2p.datafile.error.DataReadException;
import com.peldavo.p2p.net.P2PHandler;
import com.peldavo.p2p.net.error.P2PHandlerException;
import com.peldavo.p2p.net.error.SendMessageException;
import com.peldavo.p2p.net.message.BroadCastMessage;
import com.peldavo.p2p.net.message.ConnectMessage;
import com.peldavo.p2p.net.message.DataBlockRequestMessage;
import com.peldavo.p2p.net.message.DisconnectMessage;
import com.peldavo.p2p.net.message.EcdhHandShakeMessage;
import com.peldavo.p2p.net.message.EcdsaHandShakeMessage;
import com.peldavo.p2p.net.message.GetDataInfoMessage;
import com.peldavo.p2p.net.message.GetDataInfoReplyMessage;
import com.peldavo.p2p.net.message.GetPeersMessage;
import com.peldavo.p2p.net.message.PeerSeedingMessage;
import com.peldavo.p2p.net.message.ReplicationMessage;
import com.peldavo.p2p.net.message.SendPeersMessage;
import com.peldavo.p2p.peer.error.AddPeerException;
import com.peldavo.p2p.peer.error.ConnectPeerException;
import com.peldavo.p2p.peer.error.DataBlockResponseException;
import com.peldavo.p2p.peer.error.GetDataInfoReplyException;
import com.peldavo.p2p.peer.error.SendPeersException;

import java.util.Date;

public interface P2PClient extends AutoCloseable {
    void start();

    /**
     * Records when a message from the peer with this id was last seen.
     */
    void setPeerLastMessageTime(String peerId, Date lastMessageTime);

    /**
     * Receives a newly detected peer's id, IP, host and port together with the handler for its
     * connection. It may fail while adding the peer or while using that handler.
     */
    void handleDetectedPeer(String peerId, String ip, String host, int port, P2PHandler handler) throws AddPeerException, P2PHandlerException;

    void connectReceived(ConnectMessage message) throws ConnectPeerException;

    void disconnectReceived(DisconnectMessage message) throws ConnectPeerException;

    void getPeersReceived(GetPeersMessage message) throws SendPeersException;

    void peersReceived(SendPeersMessage message);

    /**
     * Answers a data-info request; failure to send the reply surfaces as
     * GetDataInfoReplyException.
     */
    void getDataInfoMessageReceived(GetDataInfoMessage message) throws GetDataInfoReplyException;

    void getDataInfoReplyMessageReceived(GetDataInfoReplyMessage message);

    void ecdhHandShakeMessageReceived(EcdhHandShakeMessage message);

    void ecdsaHandShakeMessageReceived(EcdsaHandShakeMessage message);

    /**
     * Serving a data block can fail either while reading local data or while sending the response,
     * and each case has its own exception.
     */
    void dataBlockRequestMessageReceived(DataBlockRequestMessage message) throws DataReadException, DataBlockResponseException;

    /**
     * Relaying a broadcast may throw SendMessageException when a send fails.
     */
    void broadCastMessageReceived(BroadCastMessage message) throws SendMessageException;

    void replicationMessageReceived(ReplicationMessage message);

    void peerSeedingMessageReceived(PeerSeedingMessage message);
}
