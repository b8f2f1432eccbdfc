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

/** The KRD of a UAF registration assertion and its TLV form. */
public class KeyRegistrationData {
	private String aaid;
	private short authenticatorVersion;
	private byte authenticatonMode;
	private int signAlgorithm;
	private int keyFormat;
	private byte[] hashedFinalChallenge;
	private byte[] keyID;
	private int signCounter;
	private int registerCounter;
	private byte[] pubKey;
	private byte[] uvi;
	private byte[] receivedKRDBytes;

	/** AAID, ASSERTION_INFO, FINAL_CHALLENGE, KEYID, COUNTERS, PUB_KEY, then the UVI when set. */
	public byte[] toTLVBytes() {
		TLVType2 tlv = new TLVType2() {
		};
		tlv.addTLVSegment(UAFV1AssertionTag.TAG_AAID.getTagValue(), Convert.toUtf8(aaid));
		tlv.addTLVSegment(UAFV1AssertionTag.TAG_ASSERTION_INFO.getTagValue(),
				ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).putShort(authenticatorVersion)
						.put(authenticatonMode).putShort((short) signAlgorithm).putShort((short) keyFormat).array());
		tlv.addTLVSegment(UAFV1AssertionTag.TAG_FINAL_CHALLENGE.getTagValue(), hashedFinalChallenge);
		tlv.addTLVSegment(UAFV1AssertionTag.TAG_KEYID.getTagValue(), keyID);
		tlv.addTLVSegment(UAFV1AssertionTag.TAG_COUNTERS.getTagValue(),
				ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(signCounter).putInt(registerCounter).array());
		tlv.addTLVSegment(UAFV1AssertionTag.TAG_PUB_KEY.getTagValue(), pubKey);
		if (uvi != null) {
			tlv.addTLVSegment(UAFV1AssertionTag.AFI_USER_VERIFICATION_INDEX.getTagValue(), uvi);
		}
		return tlv.getTLVBytes();
	}

	/** Reads the fields from a KRD's TLVs, in any order; tags it doesn't know are passed over. */
	public void parseTLVBytes(byte[] krdBytes) {
		ByteBuffer buffer = ByteBuffer.wrap(krdBytes).order(ByteOrder.LITTLE_ENDIAN);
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
				authenticatonMode = valueBuffer.get();
				signAlgorithm = valueBuffer.getShort() & 0xFFFF;
				keyFormat = valueBuffer.getShort() & 0xFFFF;
				break;
			case TAG_FINAL_CHALLENGE:
				hashedFinalChallenge = value;
				break;
			case TAG_KEYID:
				keyID = value;
				break;
			case TAG_COUNTERS:
				signCounter = valueBuffer.getInt();
				registerCounter = valueBuffer.getInt();
				break;
			case TAG_PUB_KEY:
				pubKey = value;
				break;
			case AFI_USER_VERIFICATION_INDEX:
				uvi = value;
				break;
			default:
				break;
			}
		}
	}

	public String getAAID() {
		return aaid;
	}

	public void setAAID(String aaid) {
		this.aaid = aaid;
	}

	public short getAuthenticatorVersion() {
		return authenticatorVersion;
	}

	public void setAuthenticatorVersion(short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}

	public byte getAuthenticatonMode() {
		return authenticatonMode;
	}

	public void setAuthenticatonMode(byte authenticatonMode) {
		this.authenticatonMode = authenticatonMode;
	}

	public int getSignAlgorithm() {
		return signAlgorithm;
	}

	public void setSignAlgorithm(int signAlgorithm) {
		this.signAlgorithm = signAlgorithm;
	}

	public int getKeyFormat() {
		return keyFormat;
	}

	public void setKeyFormat(int keyFormat) {
		this.keyFormat = keyFormat;
	}

	public byte[] getHashedFinalChallenge() {
		return hashedFinalChallenge;
	}

	public void setHashedFinalChallenge(byte[] hashedFinalChallenge) {
		this.hashedFinalChallenge = hashedFinalChallenge;
	}

	public byte[] getKeyID() {
		return keyID;
	}

	public void setKeyID(byte[] keyID) {
		this.keyID = keyID;
	}

	public int getSignCounter() {
		return signCounter;
	}

	public void setSignCounter(int signCounter) {
		this.signCounter = signCounter;
	}

	public int getRegisterCounter() {
		return registerCounter;
	}

	public void setRegisterCounter(int registerCounter) {
		this.registerCounter = registerCounter;
	}

	public byte[] getPubKey() {
		return pubKey;
	}

	public void setPubKey(byte[] pubKey) {
		this.pubKey = pubKey;
	}

	public byte[] getUvi() {
		return uvi;
	}

	public void setUvi(byte[] uvi) {
		this.uvi = uvi;
	}

	/** The KRD bytes as sent and signed. */
	public byte[] getReceivedKRDBytes() {
		return receivedKRDBytes;
	}

	public void setReceivedKRDBytes(byte[] receivedKRDBytes) {
		this.receivedKRDBytes = receivedKRDBytes;
	}
}
