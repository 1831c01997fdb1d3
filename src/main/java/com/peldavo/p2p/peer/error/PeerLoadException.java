/*
 * Reports a failed peer load, quoting either a cause's message or a plain reason; only the first
 * form keeps the cause.
 */
package com.peldavo.p2p.peer.error;

public final class PeerLoadException extends PeerException {
	public PeerLoadException(final Throwable cause) {
		super("Can't load peer: \"" + cause.getMessage() + "\"", cause);
	}

	public PeerLoadException(final String causeStr) {
		super("Can't load peer: \"" + causeStr + "\"");
	}
}
