/*
 * Wraps a failure while connecting to a peer, keeping the original cause.
 */
package com.peldavo.p2p.peer.error;

import com.peldavo.p2p.error.BusinessException;

public final class ConnectPeerException extends BusinessException {
	public ConnectPeerException(final Throwable cause) {
		super("connecting peer", cause);
	}
}
