/*
 * Package-private checked base, so code outside this package must catch its public subclasses by
 * name.
 */
package com.peldavo.p2p.peer.error;

class PeerException extends Exception {
	PeerException(final String message) {
		super(message);
	}

	PeerException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
