/*
 * GET_DATA_BLOCK request naming a data file hash and a block index; neither constructor sets a
 * payload. Outgoing requests come from the container and get the hash and index through the
 * package-private setters, while received ones take both from the DTO. getDto writes the base
 * fields and then these two, so the hash and index survive the round trip.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.peer.entity.Peer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public final class DataBlockRequestMessage extends P2PMessage<Object> {
    private String hash;
    /**
     * Defaults to 0 until set, which cannot be told apart from an explicit index 0 in the DTO.
     */
    private int blockIndex;


    @Autowired
    DataBlockRequestMessage(Peer peer, String messageId) {
        super(peer, messageId, P2PMessageTypes.GET_DATA_BLOCK);
    }

    /**
     * Reads the two extra fields after the base constructor has taken the shared ones.
     */
    DataBlockRequestMessage(DataBlockRequestMessageDto dataBlockRequestMessageDto) {
        super(dataBlockRequestMessageDto);
        this.hash = dataBlockRequestMessageDto.getHash();
        this.blockIndex = dataBlockRequestMessageDto.getBlockIndex();
    }

    public String getHash() {
        return hash;
    }

    void setHash(String hash) {
        this.hash = hash;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    void setBlockIndex(int blockIndex) {
        this.blockIndex = blockIndex;
    }

    @Override
    public DataBlockRequestMessageDto getDto() {
        DataBlockRequestMessageDto dataBlockRequestMessageDto = new DataBlockRequestMessageDto();
        setParentFields(dataBlockRequestMessageDto);
        dataBlockRequestMessageDto.setBlockIndex(blockIndex);
        dataBlockRequestMessageDto.setHash(hash);
        return dataBlockRequestMessageDto;
    }

    @Override
    public String toString() {
        return "DataBlockRequestMessage{" +
                "hash='" + hash + '\'' +
                ", blockIndex=" + blockIndex +
                '}' +
                " -|> " + super.toString();
    }

    /**
     * Wire form that adds hash and blockIndex to the base DTO fields; the DTO constructor copies
     * both back.
     */
    final static class DataBlockRequestMessageDto extends P2PMessageDto<Object> {
        private String hash;
        private int blockIndex;

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public int getBlockIndex() {
            return blockIndex;
        }

        public void setBlockIndex(int blockIndex) {
            this.blockIndex = blockIndex;
        }
    }
}
