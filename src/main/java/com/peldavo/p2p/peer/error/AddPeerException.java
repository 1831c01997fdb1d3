/*
 * Wraps a failure while adding a peer as a business exception that keeps its cause.
 */
package com.peldavo.p2p.peer.error;

import com.peldavo.p2p.error.BusinessException;

public final class AddPeerException extends BusinessException {
	public AddPeerException(final Exception exception) {
		super("adding peer", exception);
	}
}
