/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

import java.util.List;

/** A FIDO metadata statement, with the fields the client reads. */
public class AuthenticatorSpec {
	private AAID aaid;
	private Integer authenticatorVersion;
	private int authenticationAlgorithm;
	private int publicKeyAlgAndEncoding;
	private List<Integer> attestationTypes;
	private String tcDisplayContentType;
	private List tcDisplayPNGCharacteristics;

	public AAID getAAID() {
		return aaid;
	}

	public Integer getAuthenticatorVersion() {
		return authenticatorVersion;
	}

	public int getAlgorithm() {
		return authenticationAlgorithm;
	}

	public int getKeyFormat() {
		return publicKeyAlgAndEncoding;
	}

	public List<Integer> getAttestationTypes() {
		return attestationTypes;
	}

	public String getDisplayContentType() {
		return tcDisplayContentType;
	}

	public List getDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}
}
