/*
 * Signals that no connected peer was found; it carries no cause.
 */
package com.peldavo.p2p.peer.error;

public final class NoConnectedPeerFoundException extends PeerException {
	public NoConnectedPeerFoundException() {
		super("No connected peer found.");
	}
}
