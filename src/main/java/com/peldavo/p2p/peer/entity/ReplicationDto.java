/*
 * Pairs a DataInfo with a replication number in a Serializable prototype bean, filled through
 * plain setters.
 */
package com.peldavo.p2p.peer.entity;

import java.io.Serializable;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ReplicationDto implements Serializable {
    private DataInfo dataInfo;
    private int replicationNumber;

    public DataInfo getDataInfo() {
        return dataInfo;
    }

    public void setDataInfo(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    public int getReplicationNumber() {
        return replicationNumber;
    }

    public void setReplicationNumber(int replicationNumber) {
        this.replicationNumber = replicationNumber;
    }
}
