/*
 * Acts as a software UAF client that turns server registration and authentication requests into
 * signed responses. parseRegReq or parseAuthReq starts a response by copying server data and
 * application ID into a new operation header. createFCP then builds the final challenge params
 * from the server challenge and the configured facet ID, and attaches them to that response.
 * sendRegResponseToASM or sendAuthResponseToASM then works through each authenticator: it loads
 * the key pair from the registration store, builds KRD or SignData TLV holding the hash of the
 * final challenge, and signs it through the config's crypto engine. Registration writes a random
 * UVI onto the store record, and authentication reads that UVI back.
 */
package com.gm.uaf.client;

import com.gmrz.uaf.common.Constants;
import com.gmrz.uaf.common.TLVType2;
import com.gmrz.uaf.protocol.v1.schema.ASMRegResponse;
import com.gmrz.uaf.protocol.v1.schema.ASMSignResponse;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationAssertion;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationRequest;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationResponse;
import com.gmrz.uaf.protocol.v1.schema.Authenticator;
import com.gmrz.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.gmrz.uaf.protocol.v1.schema.FacetID;
import com.gmrz.uaf.protocol.v1.schema.FinalChallengeParams;
import com.gmrz.uaf.protocol.v1.schema.KeyRegistrationData;
import com.gmrz.uaf.protocol.v1.schema.ListAttestationCerts;
import com.gmrz.uaf.protocol.v1.schema.OperationHeader;
import com.gmrz.uaf.protocol.v1.schema.RegistrationAssertion;
import com.gmrz.uaf.protocol.v1.schema.RegistrationRequest;
import com.gmrz.uaf.protocol.v1.schema.RegistrationResponse;
import com.gmrz.uaf.protocol.v1.schema.SignData;
import com.gmrz.uaf.protocol.v1.schema.TLSData;
import com.gmrz.uaf.protocol.v1.schema.Transaction;
import com.gmrz.uaf.protocol.v1.schema.Version;
import com.gmrz.util.Convert;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/*  UAFClient interface implementation for UAF clients 
 */
public class UAFClientImpl implements UAFClient {

	/**
	 * Supplies the crypto engine used for hashing, key decoding and signing, along with the facet
	 * ID, the two TLV reordering flags and the attestation keystore path, password and alias.
	 */
	Config config = null;

	/**
	 * Source of each authenticator's Base64 key pair and UVI, looked up by AAID, key ID and
	 * algorithm suite in both the registration and the authentication path.
	 */
	private UAFRegistrationStore regStore;

	public UAFClientImpl(Config config,
			UAFRegistrationStore regStore) {
		this.config = config;
		this.regStore = regStore;
	}

	/**
	 * parse Reg Req received from server
	 * */
	@Override
	public RegistrationResponse parseRegReq(
			RegistrationRequest regRequest) {
		// Starts the response with only a header; createFCP and sendRegResponseToASM add the final
		// challenge params and assertions later. A null application ID is copied as null here and
		// is replaced by the facet ID only inside the params built by createFCP.
		RegistrationResponse regRes = new RegistrationResponse();

		regRes.setOperationHeader(new OperationHeader());

		regRes.getOperationHeader().setServerData(
				regRequest.getHeader().getServerData());
		regRes.getOperationHeader().setApplicationID(
				regRequest.getHeader().getApplicationID());

		regRes.getOperationHeader().setProtocolVersion(new Version());
		regRes.getOperationHeader().setOperation(
				Constants.Operation.REG);
		return regRes;
	}

	/**
	 * Parse authRequest received from server
	 * 
	 * @param authRequest
	 * @return
	 */
	@Override
	public AuthenticationResponse parseAuthReq(
			AuthenticationRequest authRequest) {
		// Same as parseRegReq, except that it reads the request header through getOperationHeader
		// and marks the operation as authentication.
		AuthenticationResponse authRes = new AuthenticationResponse();
		authRes.setOperationHeader(new OperationHeader());
		authRes.getOperationHeader().setServerData(
				authRequest.getOperationHeader().getServerData());
		authRes.getOperationHeader().setApplicationID(
				authRequest.getOperationHeader().getApplicationID());
		authRes.getOperationHeader().setProtocolVersion(new Version());
		authRes.getOperationHeader().setOperation(
				Constants.Operation.AUTH);

		return authRes;
	}

	/**
	 * Returns the facet ID from the configuration; appID is not used.
	 * 
	 * @param appID
	 * 
	 * */
	@Override
	public FacetID getFacetID(String appID) {
		FacetID facetID = new FacetID().withId(config.facetId);
		return facetID;

	}

	@Override
	public TLSData getTLSData() {
		TLSData tlsData = new TLSData();
		return tlsData;
	}

	/**
	 * Create FCP Reg
	 * */
	@Override
	public FinalChallengeParams createFCP(RegistrationRequest regRequest,
			RegistrationResponse regResponse) {
		// getFacetID ignores its argument, so the facet ID always comes from config.facetId.
		String facetID = this.getFacetID(
				regResponse.getOperationHeader().getApplicationID()).getId();

		String appId = regResponse.getOperationHeader().getApplicationID();
		// Falls back to the facet ID when the header has no application ID, so a null or empty
		// value never reaches the final challenge params.
		if (null == appId || "".equals(appId)) {
			appId = facetID;
		}

		FinalChallengeParams finalChallengeParams = new FinalChallengeParams()
				.withApplicationID(appId).withFacetID(facetID)
				.withServerChallenge(regRequest.getChallenge())
				.withTLSData(getTLSData());

		// Attaches the params to the response as well as returning them. UAFClientRequestProcessor
		// calls this before sendRegResponseToASM, which hashes the response's Base64 FCP.
		regResponse.setFinalChallengeParams(finalChallengeParams);

		return finalChallengeParams;
	}

	/**
	 * Create FCP Auth
	 * */
	@Override
	public FinalChallengeParams createFCP(
			AuthenticationRequest authRequest,
			AuthenticationResponse authResponse) {
		String facetID = this.getFacetID(
				authResponse.getOperationHeader().getApplicationID()).getId();

		String appId = authResponse.getOperationHeader().getApplicationID();
		if (null == appId || "".equals(appId)) {
			appId = facetID;
		}

		FinalChallengeParams finalChallengeParams = new FinalChallengeParams()
				.withApplicationID(appId).withFacetID(facetID)
				.withServerChallenge(authRequest.getServerChallenge())
				.withTLSData(getTLSData());

		// Changes authResponse the same way the registration overload does; the authentication
		// path hashes the response's Base64 FCP after this.
		authResponse.setFinalChallengeParams(finalChallengeParams);

		return finalChallengeParams;
	}

	@Override
	public List<Authenticator> negotiateVersion(Version version) {
		return null;
	}

	/**
	 * create regResponse
	 * 
	 * @param authenticators
	 * @param regResponse
	 */
	@Override
	public void sendRegResponseToASM(List<Authenticator> authenticators,
			RegistrationResponse regResponse) {

		// Builds one assertion per authenticator, in list order, into a list attached before it is
		// filled. Any exception is rethrown, so no response goes out with assertions missing.
		try {
			List<RegistrationAssertion> assertions = new ArrayList<RegistrationAssertion>();
			regResponse.setAssertions(assertions);

			for (Authenticator authenticator : authenticators) {

				RegistrationAssertion regAssertion = new RegistrationAssertion()
						.withKeyRegistrationDataScheme(Constants.AssertionScheme.UAF_TLV.getName());

				List pngCharacteristics = authenticator
						.getMetadata().getDisplayPNGCharacteristics();

				// Display PNG characteristics are copied only when the metadata lists them;
				// otherwise the assertion field stays unset.
				if (pngCharacteristics != null) {
					regAssertion
							.setTcDisplayPNGCharacteristics(pngCharacteristics);
				}

				AuthenticatorSpec authenticatorSpec = authenticator
						.getMetadata();
				// The algorithm suite from the metadata drives the hash, the decoding of the
				// public and private keys, the KRD sign algorithm and the signature.
				int algoSuite = authenticatorSpec.getAlgorithm();

				KeyRegistrationData krd = new KeyRegistrationData();
				krd.setAAID(authenticator.getAAID().format());

				krd.setAuthenticatorVersion(authenticator
						.getAuthenticatorVersion());

				krd.setAuthenticatonMode(Constants.AuthenticationMode.REG_MODE
						.getValue());

				// The final challenge hash is the engine's digest, under this suite, of the UTF-8
				// bytes of the response's Base64 FCP string.
				byte[] hashedFinalChallenge = config.uafClientCryptoEngine.hash(
						Convert.toUtf8(regResponse.getFCPBase64()), algoSuite);
				krd.setHashedFinalChallenge(hashedFinalChallenge);

				krd.setKeyFormat(authenticator.getKeyFormat());

				krd.setKeyID(authenticator.getKeyID().getId());
				// Obtain the keys
				PrivateKey privateKey = null;
				// Looks up the stored key pair by formatted AAID, the key ID's toString and the
				// algorithm. If the lookup gives null, the next line throws and the outer catch
				// rethrows the error wrapped.
				AuthRecord authRecord = this.regStore
						.getAuthenticator(authenticator.getAAID().format(),
								authenticator.getKeyID().toString(),
								authenticator.getMetadata().getAlgorithm());
				String strPublicKey = authRecord.getPublicKey();
				String strPrivateKey = authRecord.getPrivateKey();
				// The stored public key is Base64-decoded and re-encoded by the engine in the
				// authenticator's key format before it goes into the KRD.
				byte[] pubKey = config.uafClientCryptoEngine.getPublicKey(
						Convert.fromBase64(strPublicKey), algoSuite,
						authenticator.getKeyFormat());
				privateKey = config.uafClientCryptoEngine.getPrivateKey(
						Convert.fromBase64(strPrivateKey), algoSuite);
				
				if (privateKey instanceof ECPrivateKey) {
					privateKeytobyte((ECPrivateKey) privateKey);
				}
				krd.setPubKey(pubKey);
				// Both counters start at zero for a new registration.
				krd.setRegisterCounter(0);
				krd.setSignCounter(0);
				krd.setSignAlgorithm(algoSuite);

				// A new 32-byte random UVI is drawn for each registration.
				byte[] uvi = new byte[32];
				SecureRandom random = new SecureRandom();
				random.nextBytes(uvi);

				krd.setUvi(uvi);
				// The same bytes are kept on the store record as Base64; sendAuthResponseToASM
				// decodes the record's getUvi into its SignData.
				authRecord.setUvi(Convert.toBase64(uvi));

				byte[] krdBytes = krd.toTLVBytes();

				// When the flag is set, TLVHelper supplies the KRD encoding in place of
				// krd.toTLVBytes. Whichever bytes result are both recorded on the KRD and signed,
				// so the recorded and signed bytes always match.
				if (this.config.reOrderKRDTags) {
					TLVHelper helper = new TLVHelper(krd);

					krdBytes = helper.toRegTLVBytes();
				}

				krd.setReceivedKRDBytes(krdBytes);

				// Wraps the KRD bytes in one TLV segment under the KRD tag; the signature below
				// covers this whole wrapped encoding, not the bare KRD bytes.
				TLVType2 krdType = new TLVType2() {
				};
				krdType.addTLVSegment(
						Constants.UAFV1AssertionTag.TAG_UAFV1_KRD.getTagValue(),
						krdBytes);
				byte[] krdSignBytes = krdType.getTLVBytes();

				ASMRegResponse authenticatorResponse = new ASMRegResponse();
				
				PrivateKey attestationPrivateKey =null;
				// Only the first attestation type in the metadata is checked, and an empty list
				// throws here. Surrogate attestation signs with the authenticator's own private
				// key and sends no certificate chain. Any other type is handled as full basic
				// attestation, using a keystore key and chain.
				if (authenticator.getMetadata().getAttestationTypes().get(0)
						.equals(Constants.AttestationType.ATTESTATION_BASIC_SURROGATE.getTag())) {
					authenticatorResponse
							.setAttestationType(Constants.AttestationType.ATTESTATION_BASIC_SURROGATE);
					attestationPrivateKey = privateKey;
				} else {
					authenticatorResponse
							.setAttestationType(Constants.AttestationType.ATTESTATION_BASIC_FULL);
					// Use the attestation keys

				    KeyStore ks = KeyStore.getInstance("JKS");
				    
				    // A system property, when set, overrides the configured keystore path.
				    String keyStoreFile = System.getProperty(ClientConstants.UAF_TEST_ATTESTATION_KEYSTORE);
				    if (keyStoreFile == null)
				    {
				    	keyStoreFile = this.config.attestationKeystorePath;
				    }
				    
				    // The stream is closed by try-with-resources once the JKS keystore has loaded
				    // with the configured password.
				    try (FileInputStream in = new FileInputStream(keyStoreFile)) {
				    	ks.load(in, this.config.attestationKeystorePassword.toCharArray());
				    }
				    
				    Certificate certificate = ks.getCertificate(this.config.attestationCertAlias);
				    byte[] derEncodedCert = certificate.getEncoded();
				    Convert.toBase64(derEncodedCert);
				    
				    // One password unlocks both the keystore and the key entry. If the alias holds
				    // no private key entry, the cast or the next line fails and the outer catch
				    // rethrows the error.
				    KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(this.config.attestationCertAlias,
				            new KeyStore.PasswordProtection(this.config.attestationKeystorePassword.toCharArray()));
				    attestationPrivateKey = pkEntry.getPrivateKey();
					if (attestationPrivateKey instanceof ECPrivateKey) {
						privateKeytobyte((ECPrivateKey) attestationPrivateKey);
					}
						
					
					// The alias's certificate chain is sent with the signature, in the order the
					// keystore returns it.
					ListAttestationCerts chain = new ListAttestationCerts();
					
					chain.addAll(Arrays.asList(ks.getCertificateChain(this.config.attestationCertAlias)));
					authenticatorResponse.setAttestationCerts(chain);

				}
					
				// Signs the tag-wrapped KRD with the attestation key chosen above, under the
				// authenticator's suite.
				byte[] signature = config.uafClientCryptoEngine.signBytes(
						attestationPrivateKey, krdSignBytes, algoSuite);
				authenticatorResponse.setSignature(signature);

				authenticatorResponse.setKRD(krd);
				regAssertion.setAuthenticatorResponse(authenticatorResponse);
				// The assertion is added only once complete, to the list already attached to the
				// response.
				assertions.add(regAssertion);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Encodes the private value of an EC key as a fixed-length big-endian array
	private byte[] privateKeytobyte(ECPrivateKey keyvalue){
	 // The byte length is the curve order's bit length divided by 8 with integer division; a
	 // 256-bit order gives 32.
	 int keyLengthBytes = keyvalue.getParams().getOrder().bitLength() / 8;
	 
        final byte[] privateKeyEncoded = new byte[keyLengthBytes];
        int offset = 0;
        final BigInteger k = keyvalue.getS();
        final byte[] xba = k.toByteArray();
        // BigInteger.toByteArray returns signed two's complement. A 32-byte scalar with its top
        // bit set comes back as 33 bytes with a leading zero, and a small scalar comes back
        // shorter. Only these shapes pass: at most keyLengthBytes long, or one byte longer with a
        // zero first byte.
        if (xba.length <= keyLengthBytes + 1 && 
           (xba.length != keyLengthBytes + 1 || xba[0] == 0)) {
            /*
             * Copy just the s value, padding as needed
             */
            if (xba.length == keyLengthBytes + 1) {
                // Drops the sign byte: for a 32-byte key, the 33-byte array is copied from index
                // 1.
                System.arraycopy(xba, 1, privateKeyEncoded, offset, keyLengthBytes);
            } else {
                // Right-aligns a shorter value so that zeros pad the front: 31 bytes land at
                // offset 1 of the 32-byte array.
                System.arraycopy(xba, 0, privateKeyEncoded, offset + keyLengthBytes - xba.length, xba.length);
            }
        } else {
            throw new IllegalStateException("private key of EC key has wrong size");
        }
        return privateKeyEncoded;
		
	}
	
	/**
	 * get Authenticator from the authenticator store - stored explicitly in reg step
	 * set Auth Response
	 * set Assertions
	 * 
	 * @param authenticators
	 * @param authResponse
	 * @param transactions
	 */
	@Override
	public void sendAuthResponseToASM(List<Authenticator> authenticators,
			AuthenticationResponse authResponse, List<Transaction> transactions) {
		
		// Same pattern as registration: one assertion per authenticator, and any exception is
		// rethrown.
		try {
			// Declared outside the loop and switched to transaction mode when transactions are
			// present; within one call it never goes back to plain authentication mode.
			byte authenticationMode = Constants.AuthenticationMode.AUTH_MODE
					.getValue();

			List<AuthenticationAssertion> assertions = new ArrayList<AuthenticationAssertion>();
			authResponse.setAuthenticatorAssertions(assertions);

			for (Authenticator authenticator : authenticators) {
				AuthenticatorSpec authenticatorSpec = authenticator
						.getMetadata();
				int algoSuite = authenticatorSpec.getAlgorithm();

				PrivateKey privateKey = null;
				String strPrivateKey = null;
				
				// Same key lookup as in registration; only the private key is decoded here, since
				// SignData carries no public key.
				AuthRecord authRecord = this.regStore
						.getAuthenticator(authenticator.getAAID().format(),
								authenticator.getKeyID().toString(),
								authenticator.getMetadata().getAlgorithm());
				
				strPrivateKey = authRecord.getPrivateKey();
				privateKey = config.uafClientCryptoEngine.getPrivateKey (
						Convert.fromBase64(strPrivateKey), algoSuite);

					AuthenticationAssertion authAssertion = new AuthenticationAssertion()
							.withSignDataScheme(Constants.AssertionScheme.UAF_TLV.getName());

					byte[] hashedFinalChallenge = config.uafClientCryptoEngine
							.hash(Convert.toUtf8(authResponse.getFCPBase64()), algoSuite);

					
					byte[] transactionHash = new byte[0];
					// A null or empty transaction list leaves the transaction hash as an empty
					// array. Otherwise each authenticator gets the hash of the transaction that
					// matches its own display content type.
					if (null != transactions && !transactions.isEmpty()) {
						authenticationMode = Constants.AuthenticationMode.TXN_MODE.getValue();
						transactionHash = hashTransaction(transactions, authenticator);
					}
					// Each assertion gets a new 32-byte nonce from SecureRandom.getSeed, a sign
					// counter of zero, and the UVI decoded from the record written at
					// registration.
					SignData signData = new SignData()
							.withAAID(authenticator.getAAID().format())
							.withAuthenticatorVersion(
									authenticator.getAuthenticatorVersion())
							.withAuthenticationMode(authenticationMode)
							.withAuthenticatorNonce(SecureRandom.getSeed(32))
							.withHashedFinalChallenge(hashedFinalChallenge)
							.withKeyID(authenticator.getKeyID().getId())
							.withSignAlgorithm(algoSuite).withSignCounter(0)
							.withTransactionTextHash(transactionHash)
							.withUvi(Convert.fromBase64(authRecord.getUvi()));


					byte[] signDataBytes = signData.toTLVBytes();

					// Works like reOrderKRDTags does for registration: the bytes chosen here are
					// both recorded on the SignData and signed.
					if (this.config.reOrderSingdataTags) {
						TLVHelper helper = new TLVHelper(signData);

						signDataBytes = helper.toAuthTLVBytes();
					}

					signData.setReceivedBytes(signDataBytes);

					// The signature covers the SignData bytes wrapped under the signed-data tag
					// and is made with the authenticator's own private key.
					TLVType2 signedDataType = new TLVType2() {
					};
					signedDataType.addTLVSegment(
							Constants.UAFV1AssertionTag.TAG_UAFV1_SIGNED_DATA
									.getTagValue(), signDataBytes);

					byte[] signedBytes = signedDataType.getTLVBytes();

					byte[] signature = config.uafClientCryptoEngine.signBytes(
							privateKey, signedBytes, algoSuite);

					ASMSignResponse signResponse = new ASMSignResponse();
					signResponse.setSignature(signature);
					signResponse.setSignedData(signData);
					authAssertion.setSignResponse(signResponse);

					assertions.add(authAssertion);


			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * This method assumes that the profile of the authenticator stands for a single content type.
	 */
	private byte[] hashTransaction(List<Transaction> transactions,
			Authenticator authenticator) throws Exception {
		int algoSuite = authenticator.getMetadata().getAlgorithm();
		
		HashMap<String, Transaction> ctypeMap = new HashMap<String, Transaction>();
		// Keys are lower-cased content types; when two transactions share a type, the later one in
		// the list wins.
		for (Transaction t : transactions) {
			ctypeMap.put(t.getContentType().toLowerCase(), t);
		}

		Transaction t = null;

		String supportedType = authenticator.getMetadata().getDisplayContentType();

		// Matching ignores case, so a transaction typed text/plain matches a display content type
		// of TEXT/PLAIN. No match throws.
		t = ctypeMap.get(supportedType.toLowerCase());
		if (t == null) {
			throw new RuntimeException("No transaction of content type :" + supportedType);
		}

		// The enum lookup uses the transaction's own content type string, not the lower-cased map
		// key.
		Constants.ContentType ctype = Constants.ContentType.forName(t.getContentType());

		// TEXT and PNG are handled alike: the content is Base64-decoded and the raw bytes are
		// hashed with the authenticator's suite. Any other type throws.
		switch (ctype) {
		case TEXT:
			byte[] rawText = Convert.fromBase64(t.getContent());
			return config.uafClientCryptoEngine.hash(rawText, algoSuite);
			
		case PNG:
			byte[] rawImage = Convert.fromBase64(t.getContent());
			return config.uafClientCryptoEngine.hash(rawImage, algoSuite);
		default:
			throw new RuntimeException("Unsupported content type :" + t.getContentType());
		}
	}
}
