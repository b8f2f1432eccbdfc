/*
 * Contract for storing AuthRecord entries: bulk load and save, plus add, delete and lookup by
 * AAID, key ID and algorithm suite, or by application ID and username. UAFClientImpl calls only
 * getAuthenticator.
 */
package com.gm.uaf.client;

import java.io.IOException;

public interface UAFRegistrationStore {

	public void saveAuthenticatorData() throws IOException;

	public void loadAuthenticatorData() throws IOException;

	public boolean deleteAuthenticator(String strAAID, String strKeyID)
			throws IOException;

	public AuthRecord getAuthenticator(String aaid, String keyID, int algoSuite);

	public AuthRecord getAuthenticatorFromAppID(String appID, String aaid,
			int algoSuite, String username, String isAddUVI);

	public AuthRecord getAuthenticatorFromUsername(String username, String appID,
			String aaid, int algoSuite, String isAddUVI);

	public void addAuthenticator(AuthRecord authRecord);

}
