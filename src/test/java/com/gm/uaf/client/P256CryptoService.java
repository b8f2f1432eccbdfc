/*
 * Implements the crypto service with EC on secp256r1 and SHA-256 for whatever algoSuite is passed.
 * Each method also adds its name to the static CALLED set, which the tests compare with the
 * methods expected.
 */
package com.gm.uaf.client;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashSet;
import java.util.Set;

/** A caller's crypto service, as a test would name it: EC P-256 for suite 7; it notes each call. */
public class P256CryptoService implements UAFClientCryptoService {
	/**
	 * A set of names only, so repeated calls are counted once; tests clear it before use.
	 */
	static final Set<String> CALLED = new HashSet<String>();

	public byte[] signBytes(PrivateKey privKey, byte[] data, int algoSuite) throws GeneralSecurityException {
		CALLED.add("signBytes");
		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(privKey);
		signature.update(data);
		// The JCA SHA256withECDSA signer returns DER, which ClientFixture.verifies passes through
		// unchanged.
		return signature.sign();
	}

	public byte[] hash(byte[] data, int algoSuite) throws GeneralSecurityException {
		CALLED.add("hash");
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	public KeyPair generateKeyPair(int algoSuite) throws GeneralSecurityException {
		CALLED.add("generateKeyPair");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		return generator.generateKeyPair();
	}

	public PrivateKey getPrivateKey(byte[] privKey, int algoSuite) throws GeneralSecurityException {
		CALLED.add("getPrivateKey");
		// Expects PKCS#8 bytes, as PrivateKey.getEncoded returns for EC keys.
		return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(privKey));
	}

	public byte[] getPublicKey(byte[] pubKey, int algoSuite, int keyFormat) throws GeneralSecurityException {
		CALLED.add("getPublicKey");
		// Returns the given bytes unchanged whatever keyFormat is asked for.
		return pubKey;
	}
}
