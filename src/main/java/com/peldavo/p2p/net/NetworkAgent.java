/*
 * Common close operation shared by network clients and servers.
 */
package com.peldavo.p2p.net;

public interface NetworkAgent {

    void close();

}
