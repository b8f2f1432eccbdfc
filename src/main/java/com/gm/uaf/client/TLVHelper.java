/*
 * Serializes registration or authentication assertion fields into little-endian tag-length-value
 * bytes. A constructor copies the fields from a KeyRegistrationData or SignData object, then
 * toRegTLVBytes or toAuthTLVBytes writes each entry as a 2-byte tag, a 2-byte length and the
 * value. Null byte arrays and a null AAID are written as zero-length entries, while a null UVI
 * leaves its entry out. An IOException from the stream is rethrown as a TLVParsingException with
 * PROTOCOL_TLV_PARSING_FAILED.
 */
package com.gm.uaf.client;

import com.gmrz.uaf.common.Constants.UAFV1AssertionTag;
import com.gmrz.uaf.protocol.v1.processor.exception.TLVParsingException;
import com.gmrz.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.gmrz.uaf.protocol.v1.schema.KeyRegistrationData;
import com.gmrz.uaf.protocol.v1.schema.SignData;
import com.gmrz.util.Convert;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TLVHelper {
	/**
	 * These fields are copied by a constructor and read only by the two serializers; transient
	 * keeps them out of Java serialization.
	 */
	private transient String aaid = null;
	private transient short authenticatorVersion = 0;
	/**
	 * Only toRegTLVBytes reads this field; toAuthTLVBytes writes the separate authenticationMode
	 * field, which the SignData constructor fills.
	 */
	private transient byte authenticatonMode = 0;
	private transient int keyFormat = 0;
	private transient int signAlgorithm = 0;
	private transient byte[] hashedFinalChallenge = null;
	private transient byte[] keyID = null;
	private transient int registerCounter = 0;
	private transient int signCounter = 0;
	private transient byte[] pubKey = null;
	private transient byte[] uvi = null;
	//Sign Data Specific Fields
	private transient byte authenticationMode = 0;
	private transient byte[] authenticatorNonce = null;
	private transient byte[] transactionTextHash = null;

	/**
	 * These hold the source object, but neither serializer reads them.
	 */
	private KeyRegistrationData krd = null;
	private SignData signData = null;

	/**
	 * Leaves every field at its default, so a serializer then writes zero-length values and zero
	 * numbers.
	 */
	public TLVHelper() {
		
	}
	
	/**
	 * Copies the registration fields; authenticatorNonce, transactionTextHash and
	 * authenticationMode keep their defaults.
	 */
	public TLVHelper(KeyRegistrationData krd) {
		this.krd = krd;
		
		aaid = krd.getAAID();
		authenticatorVersion = krd.getAuthenticatorVersion();
		authenticatonMode = krd.getAuthenticatonMode();
		keyFormat = krd.getKeyFormat();
		signAlgorithm = krd.getSignAlgorithm();
		hashedFinalChallenge = krd.getHashedFinalChallenge();
		keyID = krd.getKeyID();
		registerCounter = krd.getRegisterCounter();
		signCounter = krd.getSignCounter();
		pubKey = krd.getPubKey();
		uvi = krd.getUvi();
	}
	
	/**
	 * Copies the signing fields; keyFormat, registerCounter and pubKey keep their defaults.
	 */
	public TLVHelper(SignData sd) {
		this.signData = sd;

		authenticatorVersion = sd.getAuthenticatorVersion();
		authenticationMode = sd.getAuthenticationMode();
		signAlgorithm = sd.getSignAlgorithm();		
		aaid = sd.getAAID();		
		keyID = sd.getKeyID();		
		authenticatorNonce = sd.getAuthenticatorNonce();
		hashedFinalChallenge = sd.getHashedFinalChallenge();
		transactionTextHash = sd.getTransactionTextHash();
		uvi = sd.getUvi();
		signCounter = sd.getSignCounter();
	}

	public byte[] toRegTLVBytes() throws TLVParsingException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		LittleEndianDataOutputStream ledo = new LittleEndianDataOutputStream(baos);

		try {
			// Null becomes an empty array, so the entry is still written with length 0. writeShort
			// keeps only the low 16 bits of a length, so each value must be under 65536 bytes.
			byte[] hashedFinalChallengeBytes = hashedFinalChallenge == null ? new byte[0] : hashedFinalChallenge;

			ledo.writeShort(UAFV1AssertionTag.TAG_FINAL_CHALLENGE.getTagValue());
			ledo.writeShort(hashedFinalChallengeBytes.length);
			ledo.write(hashedFinalChallengeBytes);

			// The AAID is written as its UTF-8 bytes; for example, a 9-character ASCII AAID gives
			// length 9, written as the bytes 09 00.
			byte[] aaidBytes = aaid == null ? new byte[0] : Convert.toUtf8(aaid);

			ledo.writeShort(UAFV1AssertionTag.TAG_AAID.getTagValue());
			ledo.writeShort(aaidBytes.length);
			ledo.write(aaidBytes);


			ledo.writeShort(UAFV1AssertionTag.TAG_ASSERTION_INFO.getTagValue());
			// Length 7 is 2 bytes of version, 1 of mode, 2 of sign algorithm and 2 of key format,
			// matching the four writes that follow.
			ledo.writeShort(7);
			ledo.writeShort(authenticatorVersion);
			ledo.writeByte(authenticatonMode);
			ledo.writeShort(signAlgorithm);
			ledo.writeShort(keyFormat);


			byte[] keyIDBytes = keyID == null ? new byte[0] : keyID;

			ledo.writeShort(UAFV1AssertionTag.TAG_KEYID.getTagValue());
			ledo.writeShort(keyIDBytes.length);
			ledo.write(keyIDBytes);

			// The user verification index is the only entry skipped when its value is null.
			if(uvi!=null){
				ledo.writeShort(UAFV1AssertionTag.AFI_USER_VERIFICATION_INDEX.getTagValue());
				ledo.writeShort(uvi.length);
				ledo.write(uvi);
			}

			ledo.writeShort(UAFV1AssertionTag.TAG_COUNTERS.getTagValue());
			// These 8 bytes are two 4-byte ints, the sign counter first and then the register
			// counter.
			ledo.writeShort(8);
			ledo.writeInt(signCounter);
			ledo.writeInt(registerCounter);

			byte[] pubKeyBytes = pubKey == null ? new byte[0] : pubKey;

			ledo.writeShort(UAFV1AssertionTag.TAG_PUB_KEY.getTagValue());
			ledo.writeShort(pubKeyBytes.length);
			ledo.write(pubKeyBytes);

			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
			// written bytes afterwards.
			ledo.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new TLVParsingException(UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED, ioe);
		}
		return baos.toByteArray();

	}
	
	/**
	 * The entry order differs from registration: nonce, AAID, transaction content hash, assertion
	 * info, final challenge, key ID, counters, then the optional UVI.
	 */
	public byte[] toAuthTLVBytes() throws TLVParsingException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		LittleEndianDataOutputStream ledo = new LittleEndianDataOutputStream(baos);
		
		try {
			byte[] authenticatorNonceBytes = authenticatorNonce == null ? new byte[0] : authenticatorNonce;

			ledo.writeShort(UAFV1AssertionTag.TAG_AUTHENTICATOR_NONCE.getTagValue());
			ledo.writeShort(authenticatorNonceBytes.length);
			ledo.write(authenticatorNonceBytes);

			byte[] aaidBytes = aaid == null ? new byte[0] : Convert.toUtf8(aaid);
			
			ledo.writeShort(UAFV1AssertionTag.TAG_AAID.getTagValue());
			ledo.writeShort(aaidBytes.length);
			ledo.write(aaidBytes);		

			byte[] transactionTextHashBytes = transactionTextHash == null ? new byte[0] : transactionTextHash;
			
			ledo.writeShort(UAFV1AssertionTag.TAG_TRANSACTION_CONTENT_HASH.getTagValue());
			ledo.writeShort(transactionTextHashBytes.length);
			ledo.write(transactionTextHashBytes);
			
			ledo.writeShort(UAFV1AssertionTag.TAG_ASSERTION_INFO.getTagValue());
			// Length 5 is version (2), mode (1) and sign algorithm (2), with no key format.
			ledo.writeShort(5);
			ledo.writeShort(authenticatorVersion);
			ledo.writeByte(authenticationMode);
			ledo.writeShort(signAlgorithm);		
			
			byte[] hashedFinalChallengeBytes = hashedFinalChallenge == null ? new byte[0] : hashedFinalChallenge;

			ledo.writeShort(UAFV1AssertionTag.TAG_FINAL_CHALLENGE.getTagValue());
			ledo.writeShort(hashedFinalChallengeBytes.length);
			ledo.write(hashedFinalChallengeBytes);
						
			byte[] keyIDBytes = keyID == null ? new byte[0] : keyID;
			
			ledo.writeShort(UAFV1AssertionTag.TAG_KEYID.getTagValue());
			ledo.writeShort(keyIDBytes.length);
			ledo.write(keyIDBytes);			
			
			ledo.writeShort(UAFV1AssertionTag.TAG_COUNTERS.getTagValue());
			// Only the 4-byte sign counter is written here.
			ledo.writeShort(4);
			ledo.writeInt(signCounter);

			if(uvi!=null){
				ledo.writeShort(UAFV1AssertionTag.AFI_USER_VERIFICATION_INDEX.getTagValue());
				ledo.writeShort(uvi.length);
				ledo.write(uvi);
			}

			ledo.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new TLVParsingException(UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED, ioe);
		}
		
		return baos.toByteArray();
	}
}
