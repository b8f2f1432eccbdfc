/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

import com.gmrz.uaf.common.Constants;

public class OperationHeader {
	private Version upv;
	private Constants.Operation op;
	private String appID;
	private ServerData serverData;

	public void setProtocolVersion(Version upv) {
		this.upv = upv;
	}

	public void setOperation(Constants.Operation op) {
		this.op = op;
	}

	public String getApplicationID() {
		return appID;
	}

	public void setApplicationID(String appID) {
		this.appID = appID;
	}

	public ServerData getServerData() {
		return serverData;
	}

	public void setServerData(ServerData serverData) {
		this.serverData = serverData;
	}
}
