/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

/** The authenticator's answer to an authentication: signed data and signature. */
public class ASMSignResponse {
	private SignData signData;
	private byte[] signature;

	public SignData getSignData() {
		return signData;
	}

	public void setSignedData(SignData signData) {
		this.signData = signData;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
}
