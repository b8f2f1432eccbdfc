/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

public class ServerData {
	private String encodedServerData;

	public ServerData withEncodedServerData(String encodedServerData) {
		this.encodedServerData = encodedServerData;
		return this;
	}

	public String getEncodedServerData() {
		return encodedServerData;
	}
}
