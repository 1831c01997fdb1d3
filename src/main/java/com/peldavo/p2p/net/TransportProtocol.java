package com.peldavo.p2p.net;

/**
 * Transport choices, with lowercase constant names that match configuration values.
 */
public enum TransportProtocol {

    tcp,
    udp;
}
