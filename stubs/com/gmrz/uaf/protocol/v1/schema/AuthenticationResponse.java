/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

import java.util.List;

public class AuthenticationResponse {
	private OperationHeader header;
	private String fcParams;
	private List<AuthenticationAssertion> assertions;

	public OperationHeader getOperationHeader() {
		return header;
	}

	public void setOperationHeader(OperationHeader header) {
		this.header = header;
	}

	public void setFinalChallengeParams(FinalChallengeParams finalChallengeParams) {
		this.fcParams = finalChallengeParams.toBase64();
	}

	public String getFCPBase64() {
		return fcParams;
	}

	public List<AuthenticationAssertion> getAuthenticatorAssertions() {
		return assertions;
	}

	public void setAuthenticatorAssertions(List<AuthenticationAssertion> assertions) {
		this.assertions = assertions;
	}
}
