/*
 * A Runnable type for the task that checks peer connections.
 */
package com.peldavo.p2p.peer;

public interface PeersConnectionCheckWorker extends Runnable {
}
