/*
 * Runnable connection task; connect asks the next run to attempt connections.
 */
package com.peldavo.p2p.peer;

public interface PeerConnectionWorker extends Runnable {

    void connect();
}
