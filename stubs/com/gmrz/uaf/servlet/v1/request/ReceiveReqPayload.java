/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.servlet.v1.request;

/** What the client posts back to the server: {"uafResponse": "..."}. */
public class ReceiveReqPayload {
	private String uafResponse;

	public String getUafResponse() {
		return uafResponse;
	}

	public void setUafResponse(String uafResponse) {
		this.uafResponse = uafResponse;
	}
}
