/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

import com.gmrz.uaf.common.Constants.UAFV1AssertionTag;
import com.gmrz.uaf.common.TLVTag;
import com.gmrz.uaf.common.TLVType2;
import com.gmrz.util.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** The signed data of a UAF authentication assertion and its TLV form. */
public class SignData {
	private String aaid;
	private short authenticatorVersion;
	private byte authenticationMode;
	private int signAlgorithm;
	private byte[] authenticatorNonce;
	private byte[] hashedFinalChallenge;
	private byte[] transactionTextHash;
	private byte[] keyID;
	private int signCounter;
	private byte[] uvi;
	private byte[] receivedBytes;

	/**
	 * AAID, ASSERTION_INFO, AUTHENTICATOR_NONCE, FINAL_CHALLENGE, TRANSACTION_CONTENT_HASH, KEYID,
	 * COUNTERS, then the UVI when set.
	 */
	public byte[] toTLVBytes() {
		TLVType2 tlv = new TLVType2() {
		};
		tlv.addTLVSegment(UAFV1AssertionTag.TAG_AAID.getTagValue(), Convert.toUtf8(aaid));
		tlv.addTLVSegment(UAFV1AssertionTag.TAG_ASSERTION_INFO.getTagValue(),
				ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).putShort(authenticatorVersion)
						.put(authenticationMode).putShort((short) signAlgorithm).array());
		tlv.addTLVSegment(UAFV1AssertionTag.TAG_AUTHENTICATOR_NONCE.getTagValue(), authenticatorNonce);
		tlv.addTLVSegment(UAFV1AssertionTag.TAG_FINAL_CHALLENGE.getTagValue(), hashedFinalChallenge);
		tlv.addTLVSegment(UAFV1AssertionTag.TAG_TRANSACTION_CONTENT_HASH.getTagValue(), transactionTextHash);
		tlv.addTLVSegment(UAFV1AssertionTag.TAG_KEYID.getTagValue(), keyID);
		tlv.addTLVSegment(UAFV1AssertionTag.TAG_COUNTERS.getTagValue(),
				ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(signCounter).array());
		if (uvi != null) {
			tlv.addTLVSegment(UAFV1AssertionTag.AFI_USER_VERIFICATION_INDEX.getTagValue(), uvi);
		}
		return tlv.getTLVBytes();
	}

	/** Reads the fields from signed data TLVs, in any order; tags it doesn't know are passed over. */
	public void fromTLVBytes(byte[] signedDataBytes) {
		ByteBuffer buffer = ByteBuffer.wrap(signedDataBytes).order(ByteOrder.LITTLE_ENDIAN);
		while (buffer.hasRemaining()) {
			TLVTag tag = new TLVTag(TLVTag.readTag(buffer));
			byte[] value = tag.parseByteArray(buffer);
			ByteBuffer valueBuffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
			UAFV1AssertionTag assertionTag = UAFV1AssertionTag.forValue(tag.getValue());
			if (assertionTag == null) {
				continue;
			}
			switch (assertionTag) {
			case TAG_AAID:
				aaid = new String(value, StandardCharsets.UTF_8);
				break;
			case TAG_ASSERTION_INFO:
				authenticatorVersion = valueBuffer.getShort();
				authenticationMode = valueBuffer.get();
				signAlgorithm = valueBuffer.getShort() & 0xFFFF;
				break;
			case TAG_AUTHENTICATOR_NONCE:
				authenticatorNonce = value;
				break;
			case TAG_FINAL_CHALLENGE:
				hashedFinalChallenge = value;
				break;
			case TAG_TRANSACTION_CONTENT_HASH:
				transactionTextHash = value;
				break;
			case TAG_KEYID:
				keyID = value;
				break;
			case TAG_COUNTERS:
				signCounter = valueBuffer.getInt();
				break;
			case AFI_USER_VERIFICATION_INDEX:
				uvi = value;
				break;
			default:
				break;
			}
		}
	}

	public SignData withAAID(String aaid) {
		this.aaid = aaid;
		return this;
	}

	public SignData withAuthenticatorVersion(short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
		return this;
	}

	public SignData withAuthenticationMode(byte authenticationMode) {
		this.authenticationMode = authenticationMode;
		return this;
	}

	public SignData withSignAlgorithm(int signAlgorithm) {
		this.signAlgorithm = signAlgorithm;
		return this;
	}

	public SignData withAuthenticatorNonce(byte[] authenticatorNonce) {
		this.authenticatorNonce = authenticatorNonce;
		return this;
	}

	public SignData withHashedFinalChallenge(byte[] hashedFinalChallenge) {
		this.hashedFinalChallenge = hashedFinalChallenge;
		return this;
	}

	public SignData withTransactionTextHash(byte[] transactionTextHash) {
		this.transactionTextHash = transactionTextHash;
		return this;
	}

	public SignData withKeyID(byte[] keyID) {
		this.keyID = keyID;
		return this;
	}

	public SignData withSignCounter(int signCounter) {
		this.signCounter = signCounter;
		return this;
	}

	public SignData withUvi(byte[] uvi) {
		this.uvi = uvi;
		return this;
	}

	public String getAAID() {
		return aaid;
	}

	public short getAuthenticatorVersion() {
		return authenticatorVersion;
	}

	public byte getAuthenticationMode() {
		return authenticationMode;
	}

	public int getSignAlgorithm() {
		return signAlgorithm;
	}

	public byte[] getAuthenticatorNonce() {
		return authenticatorNonce;
	}

	public byte[] getHashedFinalChallenge() {
		return hashedFinalChallenge;
	}

	public byte[] getTransactionTextHash() {
		return transactionTextHash;
	}

	public byte[] getKeyID() {
		return keyID;
	}

	public int getSignCounter() {
		return signCounter;
	}

	public byte[] getUvi() {
		return uvi;
	}

	/** The signed data bytes as sent and signed. */
	public byte[] getReceivedBytes() {
		return receivedBytes;
	}

	public void setReceivedBytes(byte[] receivedBytes) {
		this.receivedBytes = receivedBytes;
	}
}
