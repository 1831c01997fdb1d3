/*
 * Wraps a failure while replying to a get-data-info request, keeping its cause.
 */
package com.peldavo.p2p.peer.error;

import com.peldavo.p2p.error.BusinessException;

public final class GetDataInfoReplyException extends BusinessException {
	public GetDataInfoReplyException(final Throwable cause) {
		super("replying get data info request", cause);
	}
}
