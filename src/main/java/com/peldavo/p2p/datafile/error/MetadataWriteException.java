/*
 * Wraps a metadata-file write failure, naming the file and keeping the cause.
 */
package com.peldavo.p2p.datafile.error;

public final class MetadataWriteException extends DataFileException {

	public MetadataWriteException(String metadataFileName, Throwable e) {
		super("Can't create metadata file \""+metadataFileName+"\"", e);
	}

}
