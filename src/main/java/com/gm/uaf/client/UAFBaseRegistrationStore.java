/*
 * Keeps registered authenticator records in an in-memory list that subclasses share; the
 * subclasses also implement saving and loading. Every concrete method is synchronized on the
 * instance, so lookups, adds and deletes never run at the same time. Lookups scan the list in
 * insertion order and return the first match, or null. Two of the lookups replace the matched
 * record's UVI with 32 fresh random bytes, Base64-encoded, when isAddUVI is "1".
 */
package com.gm.uaf.client;

import com.gmrz.util.Convert;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public abstract class UAFBaseRegistrationStore implements UAFRegistrationStore {

	protected List<AuthRecord> authDataArray = new ArrayList<AuthRecord>();

	@Override
	public abstract void saveAuthenticatorData() throws IOException;

	@Override
	public abstract void loadAuthenticatorData() throws IOException;

	@Override
	public synchronized boolean deleteAuthenticator(String aaid, String keyid) throws IOException {
		boolean isSuccess = false;
		if (null != authDataArray) {
			for (AuthRecord authRecord : authDataArray) {
				if (null != authRecord && authRecord.getKeyId().equals(keyid)
						&& authRecord.getAaId().equals(aaid)) {
					// Removing inside the for-each loop works only because the loop breaks right
					// after, before the iterator advances again; only the first match is removed.
					authDataArray.remove(authRecord);
					isSuccess = true;
					break;
				}
			}
		}
		return isSuccess;
	}

	@Override
	public synchronized AuthRecord getAuthenticator(String aaID,
			String keyID,int algorithm) {
		AuthRecord authenticatorData = null;
		for (AuthRecord authRecord : authDataArray) {
			if (null != authRecord && authRecord.getKeyId().equals(keyID)
					&& authRecord.getAaId().equals(aaID)
					&& authRecord.getAlgorithm().equals(String.valueOf(algorithm))) {
				authenticatorData = authRecord;
				break;
			}
		}
		return authenticatorData;
	}
	
	@Override
	public synchronized AuthRecord getAuthenticatorFromAppID(String appID,String aaid,int algorithm,String AuthUserName,String isAddUVI) {
		AuthRecord authenticatorData = null;
		if(null != authDataArray){
			for(AuthRecord authRecord:authDataArray){
				if(null!=authRecord&&
						aaid.equals(authRecord.getAaId())&&
						appID.equals(authRecord.getAppID())&&
						AuthUserName.equals(authRecord.getUsername())&&
						String.valueOf(algorithm).equals(authRecord.getAlgorithm())){
					
					// Any value other than "1", including null, leaves the stored UVI unchanged.
					if("1".equals(isAddUVI)){
						byte[] uvi = new byte[32];
						// Create secure random number generator
						SecureRandom sr = new SecureRandom();
						// Get 32 random bytes
						sr.nextBytes(uvi);
						
						authRecord.setUvi(Convert.toBase64(uvi));
					}
					
					authenticatorData = authRecord;
					break;
				}
			}
		}
		return authenticatorData;
	}

	@Override
	public synchronized AuthRecord getAuthenticatorFromUsername(String username, String appID, String aaid, int algorithm,String isAddUVI) {
		AuthRecord authRecord = null;
		if(null != authDataArray){
			for(AuthRecord storedRecord : authDataArray){
				if(username.equals(storedRecord.getUsername())&&
						aaid.equals(storedRecord.getAaId())&&
						appID.equals(storedRecord.getAppID()) &&
						storedRecord.getAlgorithm().equals(String.valueOf(algorithm))){
					authRecord = storedRecord;
					// The new UVI is set on the stored record itself, so later lookups see it too.
					if("1".equals(isAddUVI)){
						byte[] uvi = new byte[32];
						// Create secure random number generator
						SecureRandom sr = new SecureRandom();
						// Get 32 random bytes
						sr.nextBytes(uvi);
						System.out.println("getAuthenticatorFromUsername new uvi generated");
						authRecord.setUvi(Convert.toBase64(uvi));
					}
					break;
				}
			}
		}
		return authRecord;
	}

	@Override
	public synchronized void addAuthenticator(AuthRecord authRecord) {
		// Duplicates are not checked, so a lookup returns whichever matching record was added
		// first.
		authDataArray.add(authRecord);
	}

}
