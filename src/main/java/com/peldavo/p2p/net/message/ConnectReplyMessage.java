/*
 * Reply counterpart of the CONNECT message: it carries a list of DataInfoDto entries under the
 * CONNECT_REPLY type and extends the reply base class. The container creates a new instance per
 * request, and the DTO constructor rebuilds one from received data.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.peer.entity.DataInfoDto;
import com.peldavo.p2p.peer.entity.Peer;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public final class ConnectReplyMessage extends P2PReplyMessage<List<DataInfoDto>> {

    @Autowired
    ConnectReplyMessage(Peer peer, String messageId, List<DataInfoDto> dataFileHashes) {
        super(peer, messageId, P2PMessageTypes.CONNECT_REPLY);
        setPayload(dataFileHashes);
    }

    ConnectReplyMessage(ConnectReplyMessageDto connectReplyMessageDto) {
        super(connectReplyMessageDto);
    }

    @Override
    public ConnectReplyMessageDto getDto() {
        ConnectReplyMessageDto connectReplyMessageDto = new ConnectReplyMessageDto();
        setParentFields(connectReplyMessageDto);
        return connectReplyMessageDto;
    }

    @Override
    public String toString() {
        return "ConnectReplyMessage" +
                "{}" +
                " -|> " + super.toString();
    }

    /**
     * Adds nothing to the reply DTO base.
     */
    final static class ConnectReplyMessageDto extends P2PReplyMessageDto<List<DataInfoDto>> {
    }
}
