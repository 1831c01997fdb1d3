/*
 * Signals a missing data block, with or without a cause; both constructors use the same message.
 */
package com.peldavo.p2p.peer.error;

public final class DataBlockNotFoundException extends PeerException {
	public DataBlockNotFoundException(final Throwable cause) {
		super("Data block not found.", cause);
	}

	public DataBlockNotFoundException() {
		super("Data block not found.");
	}
}
