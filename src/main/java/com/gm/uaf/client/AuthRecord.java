package com.gm.uaf.client;

/**
 * One registration as the store keeps it: the user, the authenticator's AAID and key ID, the key
 * pair in base64url and the UVI. UAFFileRegistrationStore writes and reads it with Jackson.
 */
public class AuthRecord {
	private String username;
	private String keyId;
	private String aaId;
	private String privateKey;
	private String publicKey;
	private String algorithm;
	private String appID;
	private String uvi;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getAaId() {
		return aaId;
	}

	public void setAaId(String aaId) {
		this.aaId = aaId;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getUvi() {
		return uvi;
	}

	public void setUvi(String uvi) {
		this.uvi = uvi;
	}
}
