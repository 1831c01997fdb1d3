/*
 * Carries a file hash, the block numbers held for it and a percentage figure. Plain setters fill
 * it, and each lookup from the context yields a new instance.
 */
package com.peldavo.p2p.peer.entity;

import java.io.Serializable;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public final class DataInfoDto implements Serializable {
    private List<Long> availableFileBlocks;
    private String fileHash;
    private int availableFileBlocksPercentage;

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public List<Long> getAvailableFileBlocks() {
        return availableFileBlocks;
    }

    public void setAvailableFileBlocks(List<Long> availableFileBlocks) {
        this.availableFileBlocks = availableFileBlocks;
    }

    public int getAvailableFileBlocksPercentage() {
        return availableFileBlocksPercentage;
    }

    public void setAvailableFileBlocksPercentage(int availableFileBlocksPercentage) {
        this.availableFileBlocksPercentage = availableFileBlocksPercentage;
    }

    @Override
    public String toString() {
        return "DataInfo DTO{" +
                "fileHash='" + fileHash + '\'' +
                ", availableBlockSizeNumber=" + availableFileBlocks.size() +
                '}';
    }
}
