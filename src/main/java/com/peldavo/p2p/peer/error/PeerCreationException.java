package com.peldavo.p2p.peer.error;

/**
 * Reports a failed peer creation and quotes the cause's message, so the cause must be non-null.
 */
public final class PeerCreationException extends PeerException {
	public PeerCreationException(final Throwable cause) {
		super("Can't create peer: \"" + cause.getMessage() + "\"", cause);
	}
}
