package com.peldavo.p2p.peer.entity;

import com.peldavo.p2p.peer.PeerUtils;

import java.io.Serializable;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope, so NetAddressFactory gets a new instance on every call.
 */
@Component
@Scope("prototype")
public final class NetAddress implements Serializable {
    /**
     * Used as the address only when host is null or empty.
     */
    private String ip;
    /**
     * Preferred over ip by getAddress whenever it is non-empty.
     */
    private String host;
    /**
     * Stays 0 until setPort is called.
     */
    private int port;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * The host to connect to, or the ip when no host is set.
     */
    public String getAddress() {
        return host == null || host.isEmpty() ? ip : host;
    }

    @Override
    public String toString() {
        return PeerUtils.getAddressStr(this);
    }
}
