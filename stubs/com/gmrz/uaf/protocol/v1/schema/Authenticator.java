/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

/** An authenticator as the client uses it: its metadata and one registered key. */
public class Authenticator {
	private AAID aaid;
	private short authenticatorVersion;
	private AuthenticatorSpec metadata;
	private String pubKey;
	private KeyID keyID;
	private int keyFormat;
	private String uvi;
	private String userName;

	public AAID getAAID() {
		return aaid;
	}

	public void setAAID(AAID aaid) {
		this.aaid = aaid;
	}

	public short getAuthenticatorVersion() {
		return authenticatorVersion;
	}

	public void setAuthenticatorVersion(short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}

	public AuthenticatorSpec getMetadata() {
		return metadata;
	}

	public void setMetadata(AuthenticatorSpec metadata) {
		this.metadata = metadata;
	}

	public void setPubKey(String pubKey) {
		this.pubKey = pubKey;
	}

	public KeyID getKeyID() {
		return keyID;
	}

	public void setKeyID(KeyID keyID) {
		this.keyID = keyID;
	}

	public int getKeyFormat() {
		return keyFormat;
	}

	public void setKeyFormat(int keyFormat) {
		this.keyFormat = keyFormat;
	}

	public void setUvi(String uvi) {
		this.uvi = uvi;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
