/*
 * Base for operation-level errors, whose messages read "Error while <operation>:", then a newline
 * and tab, then the cause's message (or its class name) or the given text.
 */
package com.peldavo.p2p.error;

public class BusinessException extends Exception {

	public BusinessException(String operationName, Throwable e) {
		super("Error while " + operationName + ": \n\t" 
				+ (e.getMessage() == null ? e.getClass().getName() : e.getMessage()), e);
	}
	
	public BusinessException(String operationName, String message) {
		super("Error while " + operationName + ": \n\t" + message);
	}

}
