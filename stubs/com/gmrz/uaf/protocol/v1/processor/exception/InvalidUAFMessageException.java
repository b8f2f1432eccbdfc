/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.processor.exception;

/** A UAF message that can't be read. */
public class InvalidUAFMessageException extends Exception {
	public InvalidUAFMessageException(UAFErrorCode errorCode, Throwable cause) {
		super(errorCode.toString(), cause);
	}
}
