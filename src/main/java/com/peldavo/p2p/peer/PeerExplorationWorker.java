/*
 * Runnable task that asks connected peers for their peer lists.
 */
package com.peldavo.p2p.peer;

interface PeerExplorationWorker extends Runnable {
}
