/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

import com.gmrz.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.gmrz.util.Convert;

public class FinalChallengeParams {
	private String appID;
	private String challenge;
	private String facetID;
	private TLSData channelBinding;

	public FinalChallengeParams withApplicationID(String appID) {
		this.appID = appID;
		return this;
	}

	public FinalChallengeParams withServerChallenge(String challenge) {
		this.challenge = challenge;
		return this;
	}

	public FinalChallengeParams withFacetID(String facetID) {
		this.facetID = facetID;
		return this;
	}

	public FinalChallengeParams withTLSData(TLSData channelBinding) {
		this.channelBinding = channelBinding;
		return this;
	}

	/** The fcParams of a response: the base64url of this object's JSON. */
	String toBase64() {
		return Convert.toBase64(Convert.toUtf8(UAFSchemaBuilder.getBuilder().create().toJson(this)));
	}
}
