/*
 * Supplies the UAFClientCryptoService that ClientModule binds when no custom class name is
 * configured or when loading that class fails. Each of its five methods ignores its arguments and
 * returns null without throwing GeneralSecurityException.
 */
package com.gm.uaf.client;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;

public class DefaultUAFClientCryptoService implements UAFClientCryptoService {

	public byte[] signBytes(PrivateKey privKey, byte[] data,
			int algoSuite) throws GeneralSecurityException {
		return null;
	}
	
	public byte[] hash(byte[] data, int algoSuite)
			throws GeneralSecurityException {
		return null;
	}
	
	public KeyPair generateKeyPair(int algoSuite)
			throws GeneralSecurityException {
		return null;
	}
	
	public PrivateKey getPrivateKey(byte[] privKey, int algoSuite)
			throws GeneralSecurityException {
		return null;
	}
	
	public byte[] getPublicKey(byte[] pubKey, int algoSuite, int keyformat)
			throws GeneralSecurityException {
		return null;
	}
}
