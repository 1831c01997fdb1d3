/*
 * Wraps a failure while sending peers, keeping the original cause.
 */
package com.peldavo.p2p.peer.error;

import com.peldavo.p2p.error.BusinessException;

public final class SendPeersException extends BusinessException {
	public SendPeersException(final Throwable cause) {
		super("sending peers", cause);
	}
}
