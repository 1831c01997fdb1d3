package com.peldavo.p2p.peer.error;

/**
 * Signals that a peer client lookup found nothing; it carries no cause.
 */
public final class PeerClientNotFoundException extends PeerException {
	public PeerClientNotFoundException() {
		super("Peer client not found!");
	}
}
