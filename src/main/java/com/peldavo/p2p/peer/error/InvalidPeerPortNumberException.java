/*
 * Signals an invalid peer port number, keeping the error that revealed it.
 */
package com.peldavo.p2p.peer.error;

public final class InvalidPeerPortNumberException extends PeerException {
	public InvalidPeerPortNumberException(final Throwable cause) {
		super("Invalid port number.", cause);
	}
}
