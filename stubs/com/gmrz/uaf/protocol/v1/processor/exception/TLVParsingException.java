/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.processor.exception;

public class TLVParsingException extends InvalidUAFMessageException {
	public TLVParsingException(UAFErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
