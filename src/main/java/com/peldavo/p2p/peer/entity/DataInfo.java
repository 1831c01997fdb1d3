/*
 * Describes a file by name, length and hash, plus a list of peers to ask for it. Each instance is
 * a new prototype bean from the Spring context. It is filled through package-private setters,
 * which DataInfoFactory in this package calls.
 */
package com.peldavo.p2p.peer.entity;

import java.io.Serializable;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public final class DataInfo implements Serializable {
    private String fileName;
    private long fileLength;
    private String fileHash;
    private List<PeerDto> peersMightHasHash;

    private DataInfo() {
    }

    public String getFileName() {
        return fileName;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileLength() {
        return fileLength;
    }

    void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getFileHash() {
        return fileHash;
    }

    void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public List<PeerDto> getPeersMightHasHash() {
        return peersMightHasHash;
    }

    void setPeersMightHasHash(List<PeerDto> peersMightHasHash) {
        this.peersMightHasHash = peersMightHasHash;
    }

    @Override
    public String toString() {
        // Prints only the name and length; the hash and the peer list are left out.
        return "DataInfo{" +
                "fileName='" + fileName + '\'' +
                ", fileLength=" + fileLength +
                '}';
    }
}
