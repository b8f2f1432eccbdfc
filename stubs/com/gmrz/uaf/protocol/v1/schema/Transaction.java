/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

public class Transaction {
	private String contentType;
	private String content;

	public String getContentType() {
		return contentType;
	}

	/** The content in base64url. */
	public String getContent() {
		return content;
	}
}
