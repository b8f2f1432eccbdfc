/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

import java.util.List;

public class RegistrationAssertion {
	private String assertionScheme;
	private ASMRegResponse assertion;
	private List tcDisplayPNGCharacteristics;

	public RegistrationAssertion withKeyRegistrationDataScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
		return this;
	}

	public ASMRegResponse getAuthenticatorResponse() {
		return assertion;
	}

	public void setAuthenticatorResponse(ASMRegResponse assertion) {
		this.assertion = assertion;
	}

	public void setTcDisplayPNGCharacteristics(List tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}
}
