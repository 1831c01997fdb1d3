/*
 * Enumerates the message kinds and pairs each with its message class and with the DTO class that
 * JSON is read into. P2PMessageFactory.getP2PMessage reads a message string into getDtoType and
 * then reflectively calls the getType constructor that takes that DTO. Every message class listed
 * here must therefore declare a constructor whose only parameter is exactly its paired DTO.
 */
package com.peldavo.p2p.net.message;

public enum  P2PMessageTypes {

    CONNECT(ConnectMessage.class, ConnectMessage.ConnectMessageDto.class),
    CONNECT_REPLY(ConnectReplyMessage.class, ConnectReplyMessage.ConnectReplyMessageDto.class),
    DISCONNECT(DisconnectMessage.class, DisconnectMessage.DisconnectMessageDto.class),
    GET_PEERS(GetPeersMessage.class, GetPeersMessage.GetPeersMessageDto.class),
    SEND_PEERS(SendPeersMessage.class, SendPeersMessage.SendPeersMessageDto.class),
    GET_DATA_INFO(GetDataInfoMessage.class, GetDataInfoMessage.GetDataInfoMessageDto.class),
    GET_DATA_INFO_REPLY(GetDataInfoReplyMessage.class, GetDataInfoReplyMessage.GetDataInfoReplyMessageDto.class),
    GET_DATA_BLOCK(DataBlockRequestMessage.class, DataBlockRequestMessage.DataBlockRequestMessageDto.class),
    GET_DATA_BLOCK_REPLY(DataBlockResponseMessage.class, DataBlockResponseMessage.DataBlockResponseMessageDto.class),
    ECDH_HANDSHAKE(EcdhHandShakeMessage.class, EcdhHandShakeMessage.EcdhHandShakeMessageDto.class),
    ECDH_HANDSHAKE_REPLY(EcdhHandShakeReplyMessage.class, EcdhHandShakeReplyMessage.EcdhHandShakeReplyMessageDto.class),
    ECDSA_HANDSHAKE(EcdsaHandShakeMessage.class, EcdsaHandShakeMessage.EcdsaHandShakeMessageDto.class),
    ECDSA_HANDSHAKE_REPLY(EcdsaHandShakeReplyMessage.class, EcdsaHandShakeReplyMessage.EcdsaHandShakeReplyMessageDto.class),
    PEER_SEEDING(PeerSeedingMessage.class, PeerSeedingMessage.PeerSeedingMessageDto.class),
    PEER_SEEDING_REPLY(PeerSeedingReplyMessage.class, PeerSeedingReplyMessage.PeerSeedingReplyMessageDto.class),
    BROADCAST(BroadCastMessage.class, BroadCastMessage.BroadCastMessageDto.class),
    REPLICATION(ReplicationMessage.class, ReplicationMessage.ReplicationMessageDto.class)
    ;

    private Class type;

    private Class dtoType;

    <T extends P2PMessage<?>, E extends P2PMessage.P2PMessageDto<?>> P2PMessageTypes(Class<T> type, Class<E> dtoType) {
        this.type = type;
        this.dtoType = dtoType;
    }

    <T extends P2PMessage<?>> Class<T> getType() {
        return type;
    }

    <E extends P2PMessage.P2PMessageDto<?>> Class<E> getDtoType() {
        return dtoType;
    }

}
