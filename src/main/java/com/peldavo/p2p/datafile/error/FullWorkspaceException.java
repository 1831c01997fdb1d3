/*
 * Signals a full workspace directory, with no cause or details attached.
 */
package com.peldavo.p2p.datafile.error;

public final class FullWorkspaceException extends DataFileException {

	public FullWorkspaceException() {
		super("Workspace directory is full.");
		
	}

}
