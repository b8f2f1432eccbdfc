/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

import com.google.gson.JsonElement;

import java.util.List;

public class AuthenticationRequest {
	private OperationHeader header;
	private String challenge;
	private List<Transaction> transaction;
	private JsonElement policy;

	public OperationHeader getOperationHeader() {
		return header;
	}

	public String getServerChallenge() {
		return challenge;
	}

	public List<Transaction> getTransactions() {
		return transaction;
	}

	public JsonElement getPolicy() {
		return policy;
	}
}
