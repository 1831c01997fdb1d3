/*
 * GET_DATA_BLOCK_REPLY message whose byte[] payload goes with a data file hash and a block index,
 * built on the reply base class. Neither constructor takes the payload or the two fields as
 * arguments. The container path leaves the hash null and the index 0 until the package-private
 * setters run, while the DTO path copies them. getDto writes the base fields first, then the hash
 * and index.
 */
package com.peldavo.p2p.net.message;

import com.peldavo.p2p.peer.entity.Peer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public final class DataBlockResponseMessage extends P2PReplyMessage<byte[]> {
    private String hash;
    /**
     * Zero until setBlockIndex runs on the container path.
     */
    private int blockIndex;

    @Autowired
    DataBlockResponseMessage(Peer peer, String messageId) {
        super(peer, messageId, P2PMessageTypes.GET_DATA_BLOCK_REPLY);
    }

    DataBlockResponseMessage(DataBlockResponseMessageDto dataBlockResponseMessageDto) {
        super(dataBlockResponseMessageDto);
        this.hash = dataBlockResponseMessageDto.getHash();
        this.blockIndex = dataBlockResponseMessageDto.getBlockIndex();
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
    public DataBlockResponseMessageDto getDto() {
        DataBlockResponseMessageDto dataBlockResponseMessageDto = new DataBlockResponseMessageDto();
        setParentFields(dataBlockResponseMessageDto);
        dataBlockResponseMessageDto.setBlockIndex(blockIndex);
        dataBlockResponseMessageDto.setHash(hash);
        return dataBlockResponseMessageDto;
    }

    @Override
    public String toString() {
        return "DataBlockResponseMessage{" +
                "hash='" + hash + '\'' +
                ", blockIndex=" + blockIndex +
                '}' +
                " -|> " + super.toString();

    }

    /**
     * Reply DTO extended with the hash and block index fields.
     */
    final static class DataBlockResponseMessageDto extends P2PReplyMessageDto<byte[]> {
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
