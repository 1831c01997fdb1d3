/*
 * GET_DATA_INFO_REPLY message with a DataInfo payload, built on the reply base class. Neither
 * constructor takes the payload as an argument: the container path sets no payload here, and the
 * DTO path takes it from received data.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.peer.entity.DataInfo;
import com.peldavo.p2p.peer.entity.Peer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public final class GetDataInfoReplyMessage extends P2PReplyMessage<DataInfo> {

    @Autowired
    GetDataInfoReplyMessage(Peer peer, String messageId) {
        super(peer, messageId, P2PMessageTypes.GET_DATA_INFO_REPLY);
    }

    GetDataInfoReplyMessage(GetDataInfoReplyMessageDto getDataInfoReplyMessageDto) {
        super(getDataInfoReplyMessageDto);
    }

    @Override
    public GetDataInfoReplyMessageDto getDto() {
        GetDataInfoReplyMessageDto getDataInfoReplyMessageDto = new GetDataInfoReplyMessageDto();
        setParentFields(getDataInfoReplyMessageDto);
        return getDataInfoReplyMessageDto;
    }

    @Override
    public String toString() {
        return "GetDataInfoReplyMessage" +
                "{}" +
                " -|> " + super.toString();
    }

    final static class GetDataInfoReplyMessageDto extends P2PReplyMessageDto<DataInfo> {
    }
}
