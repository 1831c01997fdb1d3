/*
 * Holds the stored description of a shared file: its name, its name-derived hash, its state, its
 * block count, its per-block progress values and the peers listed as download monitors. Only the
 * state and the monitor list are public; everything else is read and written from within this
 * package, by DataFile and DataFileFactory.
 */
package com.peldavo.p2p.datafile.entity;

import com.peldavo.p2p.peer.entity.NetAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public final class Metadata implements Cloneable {

    /**
     * Final and created here, so it is never null; callers change it in place, as
     * DataFile.complete and DataFileFactory.getEmptyDataFile do.
     */
    private final List<NetAddress> downloadMonitors = new ArrayList<>();
    private String fileName;
    private DataFile.State state;
    private int blockCount;
    private int[] blocksState;
    private String hash;

    private Metadata() {
    }

    String getFileName() {
        return fileName;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public DataFile.State getState() {
        return state;
    }

    void setState(DataFile.State state) {
        this.state = state;
    }

    int getBlockCount() {
        return blockCount;
    }

    void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    int[] getBlocksState() {
        return blocksState;
    }

    void setBlocksState(int[] blocksState) {
        this.blocksState = blocksState;
    }

    String getHash() {
        return hash;
    }

    void setHash(String hash) {
        this.hash = hash;
    }

    public List<NetAddress> getDownloadMonitors() {
        return downloadMonitors;
    }

    @Override
    public Metadata clone() throws CloneNotSupportedException {
        return (Metadata) super.clone();
    }

    @Override
    public String toString() {
        return "Metadata{" +
                "fileName='" + fileName + '\'' +
                ", hash='" + hash + '\'' +
                ", state=" + state +
                ", blockCount=" + blockCount +
                ", blocksState=" + Arrays.toString(blocksState) +
                '}';
    }
}
