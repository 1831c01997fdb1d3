/*
 * GET_DATA_INFO request whose String payload is a data file hash, read back through getHash. The
 * container constructor sets the hash as the payload after fixing the type. The DTO constructor
 * rebuilds the message from received data, and getDto converts it back.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.peer.entity.Peer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * this message will be send to get a <code>DataInfo</code>
 * of a peer.
 * payload of this message is data file's hash
 */
@Component
@Scope(value = "prototype")
public final class GetDataInfoMessage extends P2PMessage<String> {

    @Autowired
    GetDataInfoMessage(Peer peer, String messageId, String hash) {
        super(peer, messageId, P2PMessageTypes.GET_DATA_INFO);
        setPayload(hash);
    }

    GetDataInfoMessage(GetDataInfoMessageDto getDataInfoMessageDto) {
        super(getDataInfoMessageDto);
    }

    /**
     * Returns the payload itself, so it is null when no hash was given.
     */
    public String getHash() {
        return getPayload();
    }

    @Override
    public GetDataInfoMessageDto getDto() {
        GetDataInfoMessageDto getDataInfoMessageDto = new GetDataInfoMessageDto();
        setParentFields(getDataInfoMessageDto);
        return getDataInfoMessageDto;
    }

    @Override
    public String toString() {
        return "GetDataInfoMessage" +
                "{}" +
                " -|> " + super.toString();
    }

    final static class GetDataInfoMessageDto extends P2PMessageDto<String> {
    }
}
