/*
 * Holds a snapshot of one download: its name, size, per-block state, hash, state string and
 * monitor list, plus a local file URI once it is complete. Prototype scope means each request to
 * Spring yields a new instance. The setters are package-private, so only code in this package,
 * such as the factory, fills the fields, and outside code can only read them.
 */
package com.peldavo.monitor.entity;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public final class DownloadMonitorData {

    private String fileName;
    private long fileSize;
    /**
     * The factory stores the caller's array here without copying it, and the getter hands back the
     * same reference.
     */
    private int[] blocksState;
    private String hash;
    /**
     * Stays null unless the factory's completed-download method sets it.
     */
    private URI filePath;
    private String state;
    private List<String> monitors;

    /**
     * Private, but Spring can still create the bean by reflection, so instances come from the
     * application context.
     */
    private DownloadMonitorData() {
    }

    public String getFileName() {
        return fileName;
    }

    void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    void setFileSize(final long fileSize) {
        this.fileSize = fileSize;
    }

    public int[] getBlocksState() {
        return blocksState;
    }

    void setBlocksState(int[] blockStates) {
        this.blocksState = blockStates;
    }

    public String getHash() {
        return hash;
    }

    void setHash(final String hash) {
        this.hash = hash;
    }

    public URI getFilePath() {
        return filePath;
    }

    void setFilePath(final URI filePath) {
        this.filePath = filePath;
    }

    public String getState() {
        return state;
    }

    void setState(final String state) {
        this.state = state;
    }

    public List<String> getMonitors() {
        return monitors;
    }

    void setMonitors(List<String> monitors) {
        this.monitors = monitors;
    }

    @Override
    public String toString() {
        // Leaves out state and monitors; a null blocksState prints as "null" through
        // Arrays.toString.
        return "DownloadMonitorData{" +
                "fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", blocksState=" + Arrays.toString(blocksState) +
                ", hash='" + hash + '\'' +
                ", filePath=" + filePath +
                '}';
    }
}
