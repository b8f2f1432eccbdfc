/*
 * Declares the fallback operations UAFClientCryptoEngine hands off to for suite or key-format
 * codes its enums do not recognise, receiving the same arguments as the engine's public methods.
 */
package com.gm.uaf.client;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;

public interface UAFClientCryptoService {

    byte[] signBytes(PrivateKey privKey, byte[] data, int algoSuite)
        throws GeneralSecurityException;

    byte[] hash(byte[] data, int algoSuite) throws GeneralSecurityException;

    KeyPair generateKeyPair(int algoSuite) throws GeneralSecurityException;

    PrivateKey getPrivateKey(byte[] privKey, int algoSuite) throws GeneralSecurityException;

    byte[] getPublicKey(byte[] pubKey, int algoSuite, int keyFormat)
        throws GeneralSecurityException;
}
