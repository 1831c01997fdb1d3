/*
 * Checked wrapper that carries any throwable as the cause of an unexpected failure.
 */
package com.peldavo.p2p.error;

public class UnexpectedException extends Exception {

	public UnexpectedException(Throwable e) {
		super(e);
	}
}
