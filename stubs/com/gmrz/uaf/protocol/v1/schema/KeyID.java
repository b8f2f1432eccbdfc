/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

import com.gmrz.util.Convert;

public class KeyID {
	private byte[] id;

	public KeyID withId(byte[] id) {
		this.id = id;
		return this;
	}

	public byte[] getId() {
		return id;
	}

	/** The key ID in base64url. */
	@Override
	public String toString() {
		return Convert.toBase64(id);
	}
}
