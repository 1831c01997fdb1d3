/*
 * Asks an internet gateway, found through UPnP discovery with the weupnp library, to forward this
 * node's listen port to this node's own address. discoverGateways resolves the client peer's
 * address and stops at a loopback address. Otherwise it takes a valid gateway from discovery and
 * requests a mapping that uses the same external and internal port, with the transport protocol's
 * name in upper case. Every outcome ends in one log line.
 */
package com.peldavo.p2p.upnp;

import com.peldavo.p2p.net.TransportProtocol;
import com.peldavo.p2p.peer.entity.Peer;

import java.io.IOException;
import java.net.InetAddress;

import javax.xml.parsers.ParserConfigurationException;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

/**
 * Maps the listen port of this node on the internet gateway through UPnP, so peers outside the
 * local network can reach it. Failures are logged and never stop the client.
 */
@Service
public class PortMapper {

    private static final Logger logger = LoggerFactory.getLogger(PortMapper.class);

    private final Peer clientPeer;
    private final TransportProtocol transportProtocol;

    @Autowired
    public PortMapper(@Qualifier("clientPeer") Peer clientPeer, TransportProtocol transportProtocol) {
        this.clientPeer = clientPeer;
        this.transportProtocol = transportProtocol;
    }

    public void discoverGateways() {
        int port = clientPeer.getPeerAddress().getPort();
        try {
            // getAddress prefers the host over the ip, so a configured host name is resolved here;
            // an UnknownHostException is an IOException and ends in the catch below.
            InetAddress listenAddress = InetAddress.getByName(clientPeer.getPeerAddress().getAddress());
            // A gateway can't forward to a loopback address, so no discovery is sent for it.
            if (listenAddress.isLoopbackAddress()) {
                logger.info("Listen address [{}] is a loopback address, no port mapping.", listenAddress.getHostAddress());
                return;
            }
            logger.info("Looking for internet gateway devices...");
            GatewayDiscover discover = new GatewayDiscover();
            discover.discover();
            // Null when none of the discovered devices qualifies as a valid gateway.
            GatewayDevice gateway = discover.getValidGateway();
            if (gateway == null) {
                logger.info("No valid internet gateway found, port [{}] not mapped.", port);
                return;
            }
            // The mapping request takes the protocol as upper-case text such as TCP or UDP.
            String protocol = transportProtocol.name().toUpperCase();
            // The external port equals the internal one, so peers reach this node on the port it
            // listens on; false means the gateway turned the request down.
            if (gateway.addPortMapping(port, port, listenAddress.getHostAddress(), protocol, "peldavo")) {
                logger.info("Port [{}/{}] mapped on gateway [{}].", port, protocol, gateway.getFriendlyName());
            } else {
                logger.info("Gateway [{}] refused to map port [{}/{}].", gateway.getFriendlyName(), port, protocol);
            }
        } catch (IOException | SAXException | ParserConfigurationException e) {
            logger.error("Port mapping failed: [{}]", e.getMessage());
        }
    }
}
