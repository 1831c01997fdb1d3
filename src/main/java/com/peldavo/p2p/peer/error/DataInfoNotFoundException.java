/*
 * Signals that the requested data info was not found; it carries no cause.
 */
package com.peldavo.p2p.peer.error;

public final class DataInfoNotFoundException extends PeerException {
	public DataInfoNotFoundException() {
		super("Data info not found.");
	}
}
