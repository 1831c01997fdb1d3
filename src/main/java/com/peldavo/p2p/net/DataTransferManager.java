/*
 * Declares the contract for exchanging peer-to-peer messages: incoming traffic enters through
 * messageReceived, either as raw bytes from a handler or as a decoded message, and outgoing
 * traffic leaves through paired send and reply methods. Request-style sends return a NetFuture
 * that completes with the matching reply message type. Reply methods take the received request
 * alongside the answer. setClient supplies the P2PClient, and close is the shutdown hook. Most
 * send methods declare the same four checked failures, for message creation, sending, connecting
 * and handler errors.
 */
package com.peldavo.p2p.net;

import com.peldavo.monitor.entity.DownloadMonitorData;
import com.peldavo.p2p.client.P2PClient;
import com.peldavo.p2p.datafile.entity.DataBlock;
import com.peldavo.p2p.net.error.ClientConnectException;
import com.peldavo.p2p.net.error.MessageCreationException;
import com.peldavo.p2p.net.error.P2PHandlerException;
import com.peldavo.p2p.net.error.P2PMessageCreationException;
import com.peldavo.p2p.net.error.SendMessageException;
import com.peldavo.p2p.net.error.SendMonitorException;
import com.peldavo.p2p.net.message.ConnectMessage;
import com.peldavo.p2p.net.message.ConnectReplyMessage;
import com.peldavo.p2p.net.message.DataBlockRequestMessage;
import com.peldavo.p2p.net.message.DataBlockResponseMessage;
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
import com.peldavo.p2p.peer.PeerClient;
import com.peldavo.p2p.peer.entity.DataInfo;
import com.peldavo.p2p.peer.entity.DataInfoDto;
import com.peldavo.p2p.peer.entity.EcdhMessagePayloadDto;
import com.peldavo.p2p.peer.entity.NetAddress;
import com.peldavo.p2p.peer.entity.PeerDto;
import com.peldavo.p2p.peer.entity.ReplicationDto;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Set;

public interface DataTransferManager {

    /**
     * Takes raw bytes read by a P2PHandler, together with the sender's address and that receiving
     * handler; any failure goes back to the caller, and the delegating handler logs it per
     * message.
     */
    void messageReceived(byte[] msg, InetAddress ip, P2PHandler receiveHandler) throws Exception;

    void close();

    /**
     * Overload for a message already decoded into a P2PMessage; it declares no checked exceptions.
     */
    void messageReceived(P2PMessage<?> message);

    /**
     * Sends a connect request carrying the given data infos; the returned future completes with
     * the peer's ConnectReplyMessage.
     */
    NetFuture<ConnectReplyMessage> sendConnect(PeerClient peer, List<DataInfoDto> dataInfos) throws P2PMessageCreationException, SendMessageException, ClientConnectException, P2PHandlerException;

    /**
     * Unlike sendConnect, no future is returned, so no reply is awaited.
     */
    void sendDisconnect(PeerClient peer) throws P2PMessageCreationException, SendMessageException, ClientConnectException, P2PHandlerException;

    /**
     * Answers a received ConnectMessage with the local data infos, taking the original message as
     * well.
     */
    void replyConnect(PeerClient peer, ConnectMessage message, List<DataInfoDto> dataInfos) throws P2PMessageCreationException, SendMessageException, ClientConnectException, P2PHandlerException;

    /**
     * Addresses a whole set of peers; no future is returned, so any answers can only come back
     * through messageReceived.
     */
    void sendGetPeers(Set<PeerClient> peerSet) throws P2PMessageCreationException, SendMessageException, ClientConnectException, P2PHandlerException;

    /**
     * Answer to a GetPeersMessage, carrying the known peers as PeerDto objects.
     */
    void sendSendPeers(PeerClient peer, GetPeersMessage message, Set<PeerDto> peers) throws P2PMessageCreationException, SendMessageException, ClientConnectException, P2PHandlerException;

    /**
     * Asks a peer about the data identified by hash; the future completes with a
     * GetDataInfoReplyMessage.
     */
    NetFuture<GetDataInfoReplyMessage> sendGetDataInfo(PeerClient peer, String hash) throws P2PMessageCreationException, SendMessageException, ClientConnectException, P2PHandlerException;

    void replyGetDataInfo(PeerClient peer, DataInfo dataInfo, GetDataInfoMessage message) throws P2PMessageCreationException, P2PHandlerException, SendMessageException, ClientConnectException;

    /**
     * Requests a single block; the future completes with the DataBlockResponseMessage.
     */
    NetFuture<DataBlockResponseMessage> sendRequestDataBlock(PeerClient peer, DataBlock dataBlock) throws P2PMessageCreationException, P2PHandlerException, SendMessageException, ClientConnectException;

    /**
     * Answers a block request with the raw block bytes.
     */
    void sendDataBlockResponse(PeerClient peer, byte[] data, DataBlockRequestMessage message) throws P2PMessageCreationException, P2PHandlerException, SendMessageException, ClientConnectException;

    void setClient(P2PClient client);

    /**
     * Reports download data to a monitor at the given address; every failure surfaces as
     * SendMonitorException.
     */
    void sendMonitorData(NetAddress monitorAddress, DownloadMonitorData data) throws SendMonitorException;

    /**
     * The future completes with the peer's PeerSeedingReplyMessage.
     */
    NetFuture<PeerSeedingReplyMessage> sendPeerSeedingMessage(PeerClient peer) throws SendMessageException, ClientConnectException, P2PHandlerException, P2PMessageCreationException;

    void sendPeerSeedingReplyMessage(PeerClient requestingPeer, PeerSeedingMessage message, Set<PeerDto> peers) throws SendMessageException, ClientConnectException, P2PHandlerException, P2PMessageCreationException;

    /**
     * Sends the given encoded bytes as an ECDH handshake; the future completes with the peer's
     * reply.
     */
    NetFuture<EcdhHandShakeReplyMessage> sendEcdhHandShake(PeerClient peer, byte[] toBytes) throws SendMessageException, ClientConnectException, P2PHandlerException, P2PMessageCreationException;

    void sendEcdhHandShakeReply(PeerClient peer, EcdhHandShakeMessage message, EcdhMessagePayloadDto ecdhMessagePayloadDto) throws SendMessageException, ClientConnectException, P2PHandlerException, P2PMessageCreationException;
    
    /**
     * Sends the given bytes as an ECDSA handshake; the future completes with the peer's reply.
     */
    NetFuture<EcdsaHandShakeReplyMessage> sendEcdsaHandShake(PeerClient peer, byte[] toBytes) throws SendMessageException, ClientConnectException, P2PHandlerException, P2PMessageCreationException;
    
    /**
     * Answers a received ECDSA handshake with the given signature bytes.
     */
    void sendEcdsaHandShakeReply(PeerClient requesterPeer, EcdsaHandShakeMessage receivedMessage, byte[] signature) throws SendMessageException, ClientConnectException, P2PHandlerException, P2PMessageCreationException;

	/**
	 * Takes a raw P2PMessage; besides the usual four failures, it can also throw
	 * MessageCreationException and IOException.
	 */
	void sendBroadCastMessage(PeerClient requesterPeer, P2PMessage p2pMessage) throws P2PHandlerException, SendMessageException, P2PMessageCreationException, ClientConnectException, MessageCreationException, IOException;

	/**
	 * Declares no checked exceptions and returns nothing, so callers get no failure signal.
	 */
	void sendReplicationMessage(PeerClient peer, ReplicationDto replicationDto);
}
