/*
 * Runnable contract for the node update task; it declares no methods of its own.
 */
package com.peldavo.p2p.client;

public interface NodeUpdaterWorker extends Runnable {

}
