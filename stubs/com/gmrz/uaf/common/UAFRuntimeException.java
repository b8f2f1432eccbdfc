/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.common;

public class UAFRuntimeException extends RuntimeException {
	public UAFRuntimeException(String message) {
		super(message);
	}
}
