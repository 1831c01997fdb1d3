/*
 * CONNECT message whose payload is a list of DataInfoDto entries. The container builds a fresh one
 * per request, the DTO constructor rebuilds one from received data, and getDto turns it back into
 * a DTO.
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
public final class ConnectMessage extends P2PMessage<List<DataInfoDto>> {

    @Autowired
    ConnectMessage(Peer peer, String messageId, List<DataInfoDto> dataInfoDtos) {
        super(peer, messageId, P2PMessageTypes.CONNECT);
        setPayload(dataInfoDtos);
    }

    ConnectMessage(ConnectMessageDto connectMessageDto) {
        super(connectMessageDto);
    }

    @Override
    public ConnectMessageDto getDto() {
        ConnectMessageDto connectMessageDto = new ConnectMessageDto();
        setParentFields(connectMessageDto);
        return connectMessageDto;
    }

    @Override
    public String toString() {
        return "ConnectMessage" +
                "{}" +
                " -|> " + super.toString();
    }

    final static class ConnectMessageDto extends P2PMessageDto<List<DataInfoDto>> {
    }
}
