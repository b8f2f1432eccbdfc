/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.common;

import com.google.gson.annotations.SerializedName;

public class Constants {
	public enum Operation {
		@SerializedName("Reg")
		REG,
		@SerializedName("Auth")
		AUTH,
		@SerializedName("Dereg")
		DEREG
	}

	public enum AssertionScheme {
		UAF_TLV("UAFV1TLV");

		private final String name;

		AssertionScheme(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public enum AuthenticationMode {
		REG_MODE(0x01), AUTH_MODE(0x01), TXN_MODE(0x02);

		private final byte value;

		AuthenticationMode(int value) {
			this.value = (byte) value;
		}

		public byte getValue() {
			return value;
		}
	}

	/** Tags of the UAF registry; the UVI tag is not in it and has a value of its own here. */
	public enum UAFV1AssertionTag {
		TAG_UAFV1_REG_ASSERTION(0x3E01), TAG_UAFV1_AUTH_ASSERTION(0x3E02), TAG_UAFV1_KRD(0x3E03),
		TAG_UAFV1_SIGNED_DATA(0x3E04), TAG_ATTESTATION_CERT(0x2E05), TAG_SIGNATURE(0x2E06),
		TAG_KEYID(0x2E09), TAG_FINAL_CHALLENGE(0x2E0A), TAG_AAID(0x2E0B), TAG_PUB_KEY(0x2E0C),
		TAG_COUNTERS(0x2E0D), TAG_ASSERTION_INFO(0x2E0E), TAG_AUTHENTICATOR_NONCE(0x2E0F),
		TAG_TRANSACTION_CONTENT_HASH(0x2E10), AFI_USER_VERIFICATION_INDEX(0x0103);

		private final short tagValue;

		UAFV1AssertionTag(int tagValue) {
			this.tagValue = (short) tagValue;
		}

		public short getTagValue() {
			return tagValue;
		}

		/** The tag of that value, or null when there is none. */
		public static UAFV1AssertionTag forValue(short tagValue) {
			for (UAFV1AssertionTag tag : values()) {
				if (tag.tagValue == tagValue) {
					return tag;
				}
			}
			return null;
		}
	}

	public enum AttestationType {
		ATTESTATION_BASIC_FULL(0x3E07), ATTESTATION_BASIC_SURROGATE(0x3E08);

		private final int tag;

		AttestationType(int tag) {
			this.tag = tag;
		}

		public int getTag() {
			return tag;
		}

		public static AttestationType forValue(int tag) {
			for (AttestationType type : values()) {
				if (type.tag == tag) {
					return type;
				}
			}
			return null;
		}
	}

	public enum ContentType {
		TEXT("text/plain"), PNG("image/png");

		private final String name;

		ContentType(String name) {
			this.name = name;
		}

		public static ContentType forName(String name) {
			for (ContentType type : values()) {
				if (type.name.equalsIgnoreCase(name)) {
					return type;
				}
			}
			return null;
		}
	}
}
