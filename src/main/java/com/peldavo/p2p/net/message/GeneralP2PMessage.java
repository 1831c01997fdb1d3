package com.peldavo.p2p.net.message;

/**
 * this is used when we don't know the message type yet.
 */
public final class GeneralP2PMessage<E extends Enum<E>> extends P2PMessage<Object> {

    GeneralP2PMessage() {
        // Built with a null source, so the type and other fields stay unset until filled in.
        super(null);
    }

    @Override
    public GeneralP2PMessageDto getDto() {
        GeneralP2PMessageDto generalP2PMessageDto = new GeneralP2PMessageDto();
        setParentFields(generalP2PMessageDto);
        return generalP2PMessageDto;
    }

    public final static class GeneralP2PMessageDto extends P2PMessageDto<Object> {
    }
}
