/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

/** Authenticator attestation ID, "VVVV#MMMM". */
public class AAID {
	private String value;

	public static AAID parse(String value) {
		AAID aaid = new AAID();
		aaid.value = value;
		return aaid;
	}

	public String format() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
