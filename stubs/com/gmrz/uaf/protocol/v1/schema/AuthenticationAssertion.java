/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

public class AuthenticationAssertion {
	private String assertionScheme;
	private ASMSignResponse assertion;

	public AuthenticationAssertion withSignDataScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
		return this;
	}

	public ASMSignResponse getSignResponse() {
		return assertion;
	}

	public void setSignResponse(ASMSignResponse assertion) {
		this.assertion = assertion;
	}
}
