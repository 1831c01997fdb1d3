/*
 * Unchecked failure raised when the workspace directory can't be accessed.
 */
package com.peldavo.p2p.datafile.error;

public final class WorkspaceDirectoryError extends RuntimeException{

	public WorkspaceDirectoryError() {
		super("Can't access workspace directory!");
	}
	
}
