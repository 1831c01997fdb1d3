/*
 * Creates Peer and PeerDto beans from the Spring context. When neither an IP nor a host name is
 * given, getPeer finds a non-loopback IPv4 address of this machine. Every new peer starts with the
 * shared initial date from PeerUtils. Network lookup failures reach callers as
 * PeerCreationException.
 */
package com.peldavo.p2p.peer.entity;

import com.peldavo.p2p.peer.PeerUtils;
import com.peldavo.p2p.peer.error.PeerCreationException;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.Enumeration;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public final class PeerFactory {
    private final ApplicationContext context;
    private final NetAddressFactory addressFactory;

    @Autowired
    public PeerFactory(ApplicationContext context, NetAddressFactory addressFactory) {
        this.context = context;
        this.addressFactory = addressFactory;
    }

    /**
     * Only searched when the local host resolves to IPv4. It returns the first interface address
     * that is IPv4 and not the loopback text form; otherwise it throws.
     */
    private static Inet4Address getIPv4Address() throws SocketException, UnknownHostException {
        InetAddress localhost = InetAddress.getLocalHost();
        if (localhost instanceof Inet4Address) {
            Enumeration<NetworkInterface> networkInterfaces =
                    NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses =
                        networkInterfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    if (!"127.0.0.1".equals(addr.getHostAddress())
                            && addr instanceof Inet4Address) {
                        return (Inet4Address) addr;
                    }
                }
            }
            throw new UnsupportedAddressTypeException();
        }
        throw new UnsupportedAddressTypeException();
    }

    public Peer getPeer(String peerId, String ipAddress, String hostName, int portNumber) throws PeerCreationException {
        try {
            NetAddress address;
            // Only when both values are null or empty is the address detected locally; one
            // non-empty value is enough to use the given pair as is.
            if ((ipAddress == null || "".equals(ipAddress)) && (hostName == null || "".equals(hostName))) {
                address = addressFactory.getNetAddress(getIPv4Address(), portNumber);
            } else {
                address = addressFactory.getNetAddress(ipAddress, hostName, portNumber);
            }
            // Looked up by name; the prototype scope gives a new Peer each call.
            Peer peer = (Peer) context.getBean("peer");
            peer.setPeerAddress(address);
            peer.setPeerId(peerId);
            peer.setLastMessageTime(PeerUtils.getInitialPeerDate());
            return peer;
        } catch (UnknownHostException | SocketException | UnsupportedAddressTypeException e) {
            throw new PeerCreationException(e);
        }
    }

    public Set<PeerDto> getPeerDtos(Set<Peer> peers) {
        // PeerDto does not override equals, so the set keeps one DTO per input peer, even for
        // peers with the same id.
        return peers.stream().map(this::getPeerDto).collect(Collectors.toSet());
    }

    private PeerDto getPeerDto(Peer peer) {
        PeerDto peerDto = context.getBean(PeerDto.class);
        peerDto.setPeerAddress(peer.getPeerAddress());
        peerDto.setPeerId(peer.getPeerId());
        return peerDto;
    }
}
