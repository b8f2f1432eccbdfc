/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.crypto;

public class CryptoConstants {
	/** UAF authentication algorithms, with the JCA signature name of each. */
	public enum UAFAlgSign {
		UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW(1, "SHA256withECDSA"),
		UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER(2, "SHA256withECDSA"),
		UAF_ALG_SIGN_RSASSA_PSS_SHA256_RAW(3, "SHA256withRSA/PSS"),
		UAF_ALG_SIGN_RSASSA_PSS_SHA256_DER(4, "SHA256withRSA/PSS"),
		UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_RAW(5, "SHA256withECDSA"),
		UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_DER(6, "SHA256withECDSA"),
		UAF_ALG_SIGN_RSASSA_PKCS1_SHA256_RAW(8, "SHA256withRSA"),
		UAF_ALG_SIGN_RSASSA_PKCS1_SHA256_DER(9, "SHA256withRSA");

		private final int suite;
		private final String signatureAlgo;

		UAFAlgSign(int suite, String signatureAlgo) {
			this.suite = suite;
			this.signatureAlgo = signatureAlgo;
		}

		public int getSuite() {
			return suite;
		}

		public String getSignatureAlgo() {
			return signatureAlgo;
		}

		/** The algorithm of that number, or null when UAF names none. */
		public static UAFAlgSign from(int suite) {
			for (UAFAlgSign algSign : values()) {
				if (algSign.suite == suite) {
					return algSign;
				}
			}
			return null;
		}
	}

	/** UAF public key formats, with the JCA key algorithm of each. */
	public enum UAFAlgkey {
		UAF_ALG_KEY_ECC_X962_RAW(0x100, "EC"), UAF_ALG_KEY_ECC_X962_DER(0x101, "EC"),
		UAF_ALG_KEY_RSA_2048_PSS_RAW(0x102, "RSA"), UAF_ALG_KEY_RSA_2048_PSS_DER(0x103, "RSA");

		private final int format;
		private final String keyAlgo;

		UAFAlgkey(int format, String keyAlgo) {
			this.format = format;
			this.keyAlgo = keyAlgo;
		}

		public int getFormat() {
			return format;
		}

		public String getKeyAlgo() {
			return keyAlgo;
		}

		/** The format of that number, or null when UAF names none. */
		public static UAFAlgkey from(int format) {
			for (UAFAlgkey algKey : values()) {
				if (algKey.format == format) {
					return algKey;
				}
			}
			return null;
		}
	}
}
