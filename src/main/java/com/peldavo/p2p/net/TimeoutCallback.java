/*
 * Receives notice that a timeout has elapsed, through its single method.
 */
package com.peldavo.p2p.net;

interface TimeoutCallback {

    void timeoutOccurred();

}
