/*
 * Rejects an unusable input data file: the enum constant gives the reason, its message follows
 * "Invalid data file: ", and the constant stays available through getType() so callers can branch
 * on it. A null type fails at construction with NullPointerException, because its message is read
 * first.
 */
package com.peldavo.p2p.datafile.error;

public final class InvalidDataFileException extends DataFileException {

	public enum InvalidDataFileErrorType {
		nullFile("Input file not specified!"), specifiedDirectory("Specified file is a directory!"),
		notInWorkspace("File doesn't located in workspace directory!"), notExists("File Doesn't exists!");

		private String message;

		InvalidDataFileErrorType(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	private InvalidDataFileErrorType type;

	public InvalidDataFileException(InvalidDataFileErrorType type) {
		super("Invalid data file: " + type.getMessage());
		this.type = type;
	}

	public InvalidDataFileErrorType getType() {
		return type;
	}
}
