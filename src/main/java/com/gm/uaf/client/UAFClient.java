package com.gm.uaf.client;

import com.gmrz.uaf.protocol.v1.schema.AuthenticationRequest;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationResponse;
import com.gmrz.uaf.protocol.v1.schema.Authenticator;
import com.gmrz.uaf.protocol.v1.schema.FacetID;
import com.gmrz.uaf.protocol.v1.schema.FinalChallengeParams;
import com.gmrz.uaf.protocol.v1.schema.RegistrationRequest;
import com.gmrz.uaf.protocol.v1.schema.RegistrationResponse;
import com.gmrz.uaf.protocol.v1.schema.TLSData;
import com.gmrz.uaf.protocol.v1.schema.Transaction;
import com.gmrz.uaf.protocol.v1.schema.Version;

import java.util.List;

/**
 * Client side of a UAF registration or authentication exchange: parsing requests into responses,
 * building final challenge params, negotiating versions, and passing results to the ASM. The two
 * createFCP overloads differ only in argument types, so calling createFCP(null, null) does not
 * compile until the nulls are cast.
 */
public interface UAFClient {
	/**
	 * Processes a registration request and returns the 
	 * registration response.
	 * 
	 * @param registrationRequest
	 * @return the registration response
	 */
	public RegistrationResponse parseRegReq(RegistrationRequest registrationRequest);
	
	/**
	 * Processes an authentication request and returns the 
	 * authentication response.
	 * 
	 * @param authRequest
	 * @return the authentication response
	 */
	public AuthenticationResponse parseAuthReq(AuthenticationRequest authRequest);
	
	/**
	 * Returns the FacetID for the given origin of the caller.
	 * 
	 * @param origin
	 * @return the FacetID
	 */
	public FacetID getFacetID(String origin);
	
	/**
	 * Returns a TLSData Object to be used in the
	 * FinalChallengeParams Object.
	 * 
	 * @return the TLSData
	 */
	public TLSData getTLSData();
	
	/**
	 * Creates a FinalChallengeParams Object from the registration request and response.
	 * 
	 * @param registrationRequest
	 * @param regResponse
	 * @return the FinalChallengeParams
	 */
	public FinalChallengeParams createFCP(RegistrationRequest registrationRequest, RegistrationResponse regResponse);
	
	/**
	 * Creates a FinalChallengeParams Object from the authentication request and response.
	 * 
	 * @param authenticationRequest
	 * @param authenticationResponse
	 * @return the FinalChallengeParams
	 */
	public FinalChallengeParams createFCP(AuthenticationRequest authenticationRequest, AuthenticationResponse authenticationResponse);

	/**
	 * Returns the authenticators that support the given version.
	 * 
	 * @param version
	 * @return the matching authenticators
	 */
	public List<Authenticator> negotiateVersion(Version version);

	/**
	 * Passes the registration response to the ASM for the given authenticators.
	 * 
	 * @param authenticators
	 * @param regResponse
	 */
	public void sendRegResponseToASM(List<Authenticator> authenticators,RegistrationResponse regResponse);

	/**
	 * Passes the authentication response and transactions to the ASM for the given authenticators.
	 * 
	 * @param authenticators
	 * @param authResponse
	 * @param transactions
	 */
	public void sendAuthResponseToASM(List<Authenticator> authenticators,AuthenticationResponse authResponse,List<Transaction> transactions); 
	
}
