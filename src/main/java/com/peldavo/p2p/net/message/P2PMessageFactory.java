/*
 * Spring service that builds outgoing peer-to-peer messages and rebuilds incoming ones from JSON.
 * The outgoing builders share one pattern. Each derives a fresh message id by hashing, then
 * obtains a message bean from the ApplicationContext with the sender and id as constructor
 * arguments. It then sets the payload and, for replies, the ids of the message being answered,
 * wrapping any HashError in P2PMessageCreationException. Incoming text goes through getP2PMessage,
 * which uses P2PMessageTypes to pick both the DTO class for Jackson and the message constructor to
 * call.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.hashing.HashError;
import com.peldavo.hashing.Hasher;
import com.peldavo.p2p.datafile.entity.DataBlock;
import com.peldavo.p2p.net.error.P2PMessageCreationException;
import com.peldavo.p2p.peer.entity.DataInfo;
import com.peldavo.p2p.peer.entity.DataInfoDto;
import com.peldavo.p2p.peer.entity.EcdhMessagePayloadDto;
import com.peldavo.p2p.peer.entity.NetAddress;
import com.peldavo.p2p.peer.entity.NetAddressFactory;
import com.peldavo.p2p.peer.entity.Peer;
import com.peldavo.p2p.peer.entity.PeerDto;
import com.peldavo.p2p.peer.entity.ReplicationDto;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public final class P2PMessageFactory  {

    /**
     * Separator placed between the parts that are hashed into a message id.
     */
    private static final String DELIM = "$";

    /**
     * Source of message beans: getBean with arguments passes them to the bean's constructor, so
     * the argument order in each builder must match the constructor declared by that message
     * class.
     */
    private final ApplicationContext context;

    private final Hasher hasher;

    private final ObjectMapper objectMapper;

    @Autowired
    public P2PMessageFactory(ApplicationContext context, Hasher hasher, ObjectMapper objectMapper) {
        this.context = context;
        this.hasher = hasher;
        this.objectMapper = objectMapper;
    }

    /**
     * Hashes the type, sender id, current milliseconds and a random long joined by DELIM, e.g.
     * CONNECT$p1$<millis>$<random long>. The random part makes two ids of the same type from one
     * sender in the same millisecond still differ in their hash input.
     */
    private String getMessageId(P2PMessageTypes type, String senderPeerId) throws HashError {
        return hasher.hash(type.toString() + DELIM + senderPeerId + DELIM + System.currentTimeMillis() + DELIM + (new Random()).nextLong());
    }

    public ConnectMessage getConnectMessage(Peer sender, List<DataInfoDto> dataFileHashesAndBlocks) throws P2PMessageCreationException  {
        try {
            String messageId = getMessageId(P2PMessageTypes.CONNECT, sender.getPeerId());
            // The list is passed as a constructor argument and again through setPayload, so the
            // payload ends up being the caller's list itself.
            ConnectMessage connectMessage = context.getBean(ConnectMessage.class,sender, messageId, dataFileHashesAndBlocks);
            connectMessage.setPayload(dataFileHashesAndBlocks);
            return connectMessage;
        }  catch (HashError e) {
            // HashError is wrapped with its cause kept, the same as in every builder below.
            throw new P2PMessageCreationException(e);
        }
    }

    public DisconnectMessage getDisconnectMessage(Peer sender)
            throws P2PMessageCreationException  {
        try {
            String messageId = getMessageId(P2PMessageTypes.DISCONNECT, sender.getPeerId());
            return context.getBean(DisconnectMessage.class,sender, messageId);
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

    public ConnectReplyMessage getConnectReplyMessage(Peer sender, ConnectMessage replyTo, List<DataInfoDto> dataFileHashesAndBlocks)
            throws P2PMessageCreationException  {
        try {
            String messageId = getMessageId(P2PMessageTypes.CONNECT_REPLY, sender.getPeerId());
            // The constructor receives a copy of the list. Only when replyTo is present are the
            // reply ids set and the payload replaced with the caller's original list.
            ConnectReplyMessage message = context.getBean(ConnectReplyMessage.class, sender, messageId, new ArrayList<>(dataFileHashesAndBlocks));
            if (replyTo != null) {
                message.setReplyToMessageId(replyTo.getMessageId());
                message.setReplyToPeerId(replyTo.getPeerId());
                message.setPayload(dataFileHashesAndBlocks);
            }
            return message;
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

    public GetPeersMessage getGetPeersMessage(Peer sender)
            throws P2PMessageCreationException  {
        try {
            String messageId = getMessageId(P2PMessageTypes.GET_PEERS, sender.getPeerId());
            return context.getBean(GetPeersMessage.class,sender, messageId);
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

    public SendPeersMessage getSendPeersMessage(Peer sender, GetPeersMessage replyTo, Set<PeerDto> peers)
            throws P2PMessageCreationException  {
        try {
            String messageId = getMessageId(P2PMessageTypes.SEND_PEERS, sender.getPeerId());
            // With a null replyTo the message gets neither reply ids nor peers.
            SendPeersMessage message = context.getBean(SendPeersMessage.class,sender, messageId);
            if (replyTo != null) {
                message.setReplyToMessageId(replyTo.getMessageId());
                message.setReplyToPeerId(replyTo.getPeerId());
                message.setPeers(peers);
            }
            return message;
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

    public GetDataInfoMessage getGetDataInfoMessage(Peer sender, String hash)
            throws P2PMessageCreationException  {
        try {
            String messageId = getMessageId(P2PMessageTypes.GET_DATA_INFO, sender.getPeerId());
            // The requested hash goes straight into the constructor.
            return context.getBean(GetDataInfoMessage.class,sender, messageId, hash);
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

    public EcdhHandShakeMessage getEcdhHandshakeMessage(Peer sender, byte[] key) throws P2PMessageCreationException  {
        try {
            String messageId = getMessageId(P2PMessageTypes.ECDH_HANDSHAKE, sender.getPeerId());
            return context.getBean(EcdhHandShakeMessage.class, sender, messageId, key);
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

    public EcdhHandShakeReplyMessage getEcdhHandShakeReplyMessage(Peer sender, EcdhHandShakeMessage replyTo, EcdhMessagePayloadDto payloadDto)
            throws P2PMessageCreationException {
        try {
            String messageId = getMessageId(P2PMessageTypes.ECDH_HANDSHAKE_REPLY, sender.getPeerId());
            // The payload DTO is a constructor argument, so replyTo only adds the reply ids.
            EcdhHandShakeReplyMessage ecdhHandShakeReplyMessage = context.getBean(EcdhHandShakeReplyMessage.class, sender, messageId, payloadDto);
            if(replyTo!=null){
                ecdhHandShakeReplyMessage.setReplyToMessageId(replyTo.getMessageId());
                ecdhHandShakeReplyMessage.setReplyToPeerId(replyTo.getPeerId());
            }
            return ecdhHandShakeReplyMessage;
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

    public EcdsaHandShakeMessage getEcdsaHandshakeMessage(Peer sender, byte[] key) throws P2PMessageCreationException  {
        try {
            String messageId = getMessageId(P2PMessageTypes.ECDH_HANDSHAKE, sender.getPeerId());
            return context.getBean(EcdsaHandShakeMessage.class, sender, messageId, key);
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

    public EcdsaHandShakeReplyMessage getEcdsaHandShakeReplyMessage(Peer sender, EcdsaHandShakeMessage replyTo, byte[] key)
            throws P2PMessageCreationException {
        try {
            String messageId = getMessageId(P2PMessageTypes.ECDSA_HANDSHAKE_REPLY, sender.getPeerId());
            EcdsaHandShakeReplyMessage ecdsaHandShakeReplyMessage = context.getBean(EcdsaHandShakeReplyMessage.class, sender, messageId, key);
            if(replyTo!=null){
                ecdsaHandShakeReplyMessage.setReplyToMessageId(replyTo.getMessageId());
                ecdsaHandShakeReplyMessage.setReplyToPeerId(replyTo.getPeerId());
            }
            return ecdsaHandShakeReplyMessage;
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

    public PeerSeedingMessage getPeerSeedingMessage(Peer sender)
            throws P2PMessageCreationException  {
        try {
            String messageId = getMessageId(P2PMessageTypes.PEER_SEEDING, sender.getPeerId());
            return context.getBean(PeerSeedingMessage.class,sender, messageId);
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

    public PeerSeedingReplyMessage getPeerSeedingReplyMessage(Peer sender, PeerSeedingMessage replyTo,
                                                              Set<PeerDto> peerDtoList)
            throws P2PMessageCreationException {
        try {
            String messageId = getMessageId(P2PMessageTypes.PEER_SEEDING_REPLY, sender.getPeerId());
            // Peers are attached as payload only when replyTo is non-null, together with the reply
            // ids.
            PeerSeedingReplyMessage peerSeedingReplyMessage =
                    context.getBean(PeerSeedingReplyMessage.class, sender, messageId);
            if (replyTo != null) {
                peerSeedingReplyMessage.setReplyToMessageId(replyTo.getMessageId());
                peerSeedingReplyMessage.setReplyToPeerId(replyTo.getPeerId());
                peerSeedingReplyMessage.setPayload(peerDtoList);
            }
            return peerSeedingReplyMessage;
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

    public GetDataInfoReplyMessage getGetDataInfoReplyMessage(Peer sender, GetDataInfoMessage replyTo, DataInfo dataInfo)
            throws P2PMessageCreationException {
        try {
            String messageId = getMessageId(P2PMessageTypes.GET_DATA_INFO_REPLY, sender.getPeerId());
            // Unlike the peer replies, the data info payload is set even when replyTo is null.
            GetDataInfoReplyMessage message = context.getBean(GetDataInfoReplyMessage.class, sender, messageId);
            if (replyTo != null) {
                message.setReplyToMessageId(replyTo.getMessageId());
                message.setReplyToPeerId(replyTo.getPeerId());
            }
            message.setPayload(dataInfo);
            return message;
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

    public DataBlockRequestMessage getDataBlockRequestMessage(Peer sender, DataBlock dataBlock)
            throws P2PMessageCreationException {
        try {
            String messageId = getMessageId(P2PMessageTypes.GET_DATA_BLOCK, sender.getPeerId());
            DataBlockRequestMessage requestMessage = context.getBean(DataBlockRequestMessage.class, sender, messageId);
            // The request identifies a block by the file hash and index taken from the DataBlock.
            requestMessage.setHash(dataBlock.getFileHash());
            requestMessage.setBlockIndex(dataBlock.getIndex());
            return requestMessage;
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

    public DataBlockResponseMessage getDataBlockResponse(Peer sender, DataBlockRequestMessage replyTo, byte[] blockData)
            throws P2PMessageCreationException {
        try {
            String messageId = getMessageId(P2PMessageTypes.GET_DATA_BLOCK_REPLY, sender.getPeerId());
            // Hash and block index are copied from the request so the response names the same
            // block that was asked for. The block bytes are set as payload even when there is no
            // request.
            DataBlockResponseMessage message = context.getBean(DataBlockResponseMessage.class, sender, messageId);
            if (replyTo != null) {
                message.setReplyToMessageId(replyTo.getMessageId());
                message.setReplyToPeerId(replyTo.getPeerId());
                message.setHash(replyTo.getHash());
                message.setBlockIndex(replyTo.getBlockIndex());
            }
            message.setPayload(blockData);
            return message;
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

    public P2PMessage<?> getP2PMessage(P2PMessageTypes messageType, String messageStr, InetAddress address) throws IOException, P2PMessageCreationException {
        // The DTO class comes from the message type, so messageStr must be JSON of that type;
        // parse errors from Jackson propagate as IOException. The raw DTO type lets the shared
        // getters and setters be used whatever the concrete class.
        P2PMessage.P2PMessageDto dto = objectMapper.readValue(messageStr, messageType.getDtoType());
        // The address claimed by the sender is replaced with the actual socket source address,
        // keeping only the claimed port. A JSON message without peerAddress can't be created.
        if (dto.getPeerAddress() == null) throw new P2PMessageCreationException("Invalid Dto!");
        NetAddress senderAddress = getNetAddress(address, dto.getPeerAddress().getPort());
        dto.setPeerAddress(senderAddress);
        try {
            // Looks up the message constructor whose single parameter is the DTO class. Declared
            // constructors include package-private ones such as PeerSeedingMessage's, which are
            // callable here because the factory shares their package.
            Constructor<P2PMessage<?>> constructor = messageType.getType().getDeclaredConstructor(messageType.getDtoType());
            return constructor.newInstance(dto);
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            e.printStackTrace();
            throw new P2PMessageCreationException("Invalid Dto!");
        }
    }

    /**
     * Builds the address from the textual IP of the socket peer and the claimed port, with null as
     * the middle argument. A new NetAddressFactory is created on each call.
     */
    private NetAddress getNetAddress(InetAddress address, int port) {
        NetAddressFactory addressFactory = new NetAddressFactory(context);
        return addressFactory.getNetAddress(address.getHostAddress(), null, port);
    }

    public BroadCastMessage getBroadCastMessage(Peer sender, P2PMessage<?> broadCastMessage)
            throws P2PMessageCreationException {
        try {
            String messageId = getMessageId(P2PMessageTypes.BROADCAST, sender.getPeerId());
            // The ObjectMapper is handed to the broadcast bean as a constructor argument.
            BroadCastMessage message = context.getBean(BroadCastMessage.class, sender, messageId, objectMapper);
            // A broadcast being relayed is unwrapped, so its inner payload becomes the new
            // payload. For example, rebroadcasting a BROADCAST that carries a CONNECT message
            // yields one BROADCAST wrapping that CONNECT, not a broadcast inside a broadcast. Any
            // other message is wrapped whole.
            if(!broadCastMessage.getMessageType().equals(P2PMessageTypes.BROADCAST)){
                message.setPayload(broadCastMessage);
            }else{
                message.setPayload(broadCastMessage.getPayload());
            }
            return message;
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

    /**
     * Rebuilds a received broadcast from its DTO and the already decoded inner message. It uses
     * new rather than the context, so no fresh message id is generated.
     */
    public BroadCastMessage<?> getBroadCastMessage(BroadCastMessage.BroadCastMessageDto dto, P2PMessage<?> innerMessage) {
        return new BroadCastMessage<>(dto,innerMessage, objectMapper);
    }

    public ReplicationMessage getReplicationMessage(Peer sender, ReplicationDto replicationDto)
            throws P2PMessageCreationException {
        try {
            String messageId = getMessageId(P2PMessageTypes.REPLICATION, sender.getPeerId());
            ReplicationMessage message = context.getBean(ReplicationMessage.class, sender, messageId);
            // The replication data is set as payload after the bean is created.
            message.setPayload(replicationDto);
            return message;
        } catch (HashError e) {
            throw new P2PMessageCreationException(e);
        }
    }

}
