/*
 * Reports a metadata file that couldn't be deleted, naming it in quotes.
 */
package com.peldavo.p2p.datafile.error;

public final class MetadataFileDeleteException extends DataFileException{

	
	public MetadataFileDeleteException(String metadataFileName) {
		super("Can't delete metadata file \""+metadataFileName+"\"");
	}
}
