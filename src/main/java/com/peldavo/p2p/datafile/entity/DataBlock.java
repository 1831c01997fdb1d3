/*
 * Holds one block of a shared file: its position, the hash of its owning file, its size in bytes
 * and a progress state that counts as completed only at 100.
 */
package com.peldavo.p2p.datafile.entity;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes every getBean call return a new block, and the package-private setters
 * leave changes to code in this package.
 */
@Component
@Scope(value = "prototype")
public final class DataBlock {
    private int index;
    private String fileHash;
    private int state;
    private int blockSize;

    private DataBlock() {

    }

    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    public String getFileHash() {
        return fileHash;
    }

    void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    void setState(int state) {
        this.state = state;
    }

    public boolean isCompleted() {
        return this.state == 100;
    }

    public int getBlockSize() {
        return blockSize;
    }

    void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }
}
