/*
 * Static helpers for the starting timestamps given to peers and for the host:port text of an
 * address.
 */
package com.peldavo.p2p.peer;

import com.peldavo.p2p.peer.entity.NetAddress;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public final class PeerUtils {
    /**
     * A fixed instant in the JVM's default zone, computed once when the class loads.
     */
    private static final Date REFERENCE_DATE =
            Date.from(LocalDateTime.of(2018, 1, 1, 0, 0)
                    .atZone(ZoneId.systemDefault()).toInstant());

    /**
     * Set once at class load to one minute before that moment. Every peer built by PeerFactory
     * gets this same Date object.
     */
    private static final Date INITIAL_DATE =
            Date.from(LocalDateTime.now().minusMinutes(1).atZone(ZoneId.systemDefault()).toInstant());

    public static Date getReferenceDate() {
        return REFERENCE_DATE;
    }

    public static Date getInitialPeerDate() {
        return INITIAL_DATE;
    }

    /**
     * Joins getAddress() and the port with a colon, so port 8080 yields "<address>:8080".
     */
    public static String getAddressStr(NetAddress address) {
        return address.getAddress() + ":" + address.getPort();
    }
}
