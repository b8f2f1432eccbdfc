package com.gm.uaf.client;

import com.gmrz.uaf.protocol.v1.schema.AuthenticationRequest;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationResponse;
import com.gmrz.uaf.protocol.v1.schema.Authenticator;
import com.gmrz.uaf.protocol.v1.schema.RegistrationRequest;
import com.gmrz.uaf.protocol.v1.schema.RegistrationResponse;

import java.util.List;

/**
 * This class exposes process operations which take in the server message (regRequest, authRequest),
 * pass it to the client and return its result (regResponse, authResponse)
 */
public class UAFClientRequestProcessor 
{
	private Config config = null;
	
	public UAFClientRequestProcessor(Config config)
	{
		this.config = config;
	}
	
	/**
	 * Builds the registration response for the given authenticators.
	 */
	public RegistrationResponse processRegRequest(
			RegistrationRequest request, UAFClient client, List<Authenticator> authenticators)
			throws Exception {
		// Order matters: createFCP needs the header from parseRegReq and attaches the params that
		// sendRegResponseToASM hashes.
		RegistrationResponse response = client.parseRegReq(request);
		client.createFCP(request, response);	
		// A failure inside the client is rethrown, so the response holds one assertion per
		// authenticator.
		client.sendRegResponseToASM(authenticators, response);

		return response;
	}

	public AuthenticationResponse processAuthRequest(
			AuthenticationRequest authRequest, UAFClient client,
			List<Authenticator> authenticators) throws Exception{
		for (Authenticator au : authenticators) {
			// TODO return an object that check if the authenticator supports
			// the algorithm selected by the asm
		}
		// Same order as registration; the request's transactions, possibly null, are passed
		// through for hashing.
		AuthenticationResponse authResp = client.parseAuthReq(authRequest);
		
		// Create FCP
		client.createFCP(authRequest, authResp);

		// Send authentication Responding to ASM
		client.sendAuthResponseToASM(authenticators, authResp,authRequest.getTransactions());
		
		return authResp;
	}

}
