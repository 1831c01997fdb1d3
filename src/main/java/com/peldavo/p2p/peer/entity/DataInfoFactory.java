/*
 * Builds a DataInfo from its four values by taking a new prototype bean from the context and
 * setting each field.
 */
package com.peldavo.p2p.peer.entity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public final class DataInfoFactory {
    private final ApplicationContext context;

    @Autowired
    public DataInfoFactory(ApplicationContext context) {
        this.context = context;
    }

    public DataInfo getDataInfo(String fileName, long fileLength, String fileHash,
                                List<PeerDto> peersMightHasHash) {
        // Prototype scope makes each getBean call return a new DataInfo, so callers never share
        // one.
        DataInfo dataInfo = context.getBean(DataInfo.class);
        dataInfo.setFileName(fileName);
        dataInfo.setFileHash(fileHash);
        dataInfo.setFileLength(fileLength);
        dataInfo.setPeersMightHasHash(peersMightHasHash);

        return dataInfo;
    }
}
