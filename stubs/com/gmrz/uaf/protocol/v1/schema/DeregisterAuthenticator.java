/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

public class DeregisterAuthenticator {
	private AAID aaid;
	private KeyID keyID;

	public AAID getAaid() {
		return aaid;
	}

	public KeyID getKeyID() {
		return keyID;
	}
}
