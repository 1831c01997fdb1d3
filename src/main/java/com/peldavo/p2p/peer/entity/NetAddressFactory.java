/*
 * Builds NetAddress beans from text values or from an IPv4 address, taking a new instance from the
 * context each time.
 */
package com.peldavo.p2p.peer.entity;

import java.net.Inet4Address;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public final class NetAddressFactory {
    private final ApplicationContext context;

    public NetAddressFactory(ApplicationContext context) {
        this.context = context;
    }

    public NetAddress getNetAddress(String ip, String domain, int port) {
        NetAddress address = context.getBean(NetAddress.class);
        address.setIp(ip);
        address.setHost(domain);
        address.setPort(port);
        return address;
    }

    public NetAddress getNetAddress(Inet4Address iPv4Address, int portNumber) {
        // The dotted text form becomes the ip, and the host is left null.
        return getNetAddress(iPv4Address.getHostAddress(), null, portNumber);
    }
}
