/*
 * For each UAFAlgSign suite, the engine generates a key pair, restores the private key from its
 * encoding, hashes to 32 bytes and signs data that is then verified with the suite's signature
 * algorithm. For EC keys, the test checks the signature length, the curve and the raw and DER
 * public-key formats. For RSA keys, it checks the 2048-bit modulus, the raw and DER formats, and
 * that asking for an EC format throws.
 */
package com.gm.uaf.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gmrz.uaf.common.UAFRuntimeException;
import com.gmrz.uaf.crypto.CryptoConstants.UAFAlgSign;
import com.gmrz.uaf.crypto.CryptoConstants.UAFAlgkey;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.junit.Test;

public class CryptoEngineTest {
	private final UAFClientCryptoEngine engine = new UAFClientCryptoEngine();
	private final byte[] data = "signed data".getBytes();

	@Test
	public void everySuiteSignsAndEncodesItsKeys() throws Exception {
		for (UAFAlgSign suite : UAFAlgSign.values()) {
			int number = suite.getSuite();
			KeyPair keyPair = engine.generateKeyPair(number);
			assertArrayEquals(keyPair.getPrivate().getEncoded(),
					engine.getPrivateKey(keyPair.getPrivate().getEncoded(), number).getEncoded());
			assertEquals(32, engine.hash(data, number).length);
			byte[] signature = engine.signBytes(keyPair.getPrivate(), data, number);
			assertTrue(suite.name(), ClientFixture.verifies(keyPair.getPublic(), suite.getSignatureAlgo(), data, signature));
			if (keyPair.getPublic() instanceof ECPublicKey) {
				ECPublicKey key = (ECPublicKey) keyPair.getPublic();
				// A RAW suite gives 64 bytes of r||s. Otherwise the signature is DER, whose second
				// byte is the sequence length, so the total is that plus 2; for example, 0x30 0x45
				// gives 71 bytes.
				assertEquals(suite.name(), suite.name().endsWith("RAW") ? 64 : signature[1] + 2, signature.length);
				// Suites numbered above 2 must use a curve whose coefficient a is zero, and lower
				// suites a curve with non-zero a.
				assertEquals(suite.name(), number > 2, key.getParams().getCurve().getA().signum() == 0);
				byte[] raw = engine.getPublicKey(key.getEncoded(), number, UAFAlgkey.UAF_ALG_KEY_ECC_X962_RAW.getFormat());
				assertEquals(65, raw.length);
				// The raw form starts with 0x04, then X in bytes 1–32 and Y in bytes 33–64.
				assertEquals(4, raw[0]);
				assertEquals(key.getW().getAffineX(), new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)));
				assertEquals(key.getW().getAffineY(), new BigInteger(1, Arrays.copyOfRange(raw, 33, 65)));
				// The DER format must return the X.509 encoding unchanged.
				assertArrayEquals(key.getEncoded(),
						engine.getPublicKey(key.getEncoded(), number, UAFAlgkey.UAF_ALG_KEY_ECC_X962_DER.getFormat()));
			} else {
				RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
				assertEquals(2048, key.getModulus().bitLength());
				byte[] raw = engine.getPublicKey(key.getEncoded(), number, UAFAlgkey.UAF_ALG_KEY_RSA_2048_PSS_RAW.getFormat());
				// The raw RSA form is the 256-byte modulus followed by the exponent's bytes.
				assertEquals(key.getModulus(), new BigInteger(1, Arrays.copyOfRange(raw, 0, 256)));
				assertEquals(key.getPublicExponent(), new BigInteger(1, Arrays.copyOfRange(raw, 256, raw.length)));
				ASN1Sequence der = ASN1Sequence.getInstance(
						engine.getPublicKey(key.getEncoded(), number, UAFAlgkey.UAF_ALG_KEY_RSA_2048_PSS_DER.getFormat()));
				assertEquals(key.getModulus(), ((ASN1Integer) der.getObjectAt(0)).getValue());
				assertEquals(key.getPublicExponent(), ((ASN1Integer) der.getObjectAt(1)).getValue());
				try {
					engine.getPublicKey(key.getEncoded(), number, UAFAlgkey.UAF_ALG_KEY_ECC_X962_RAW.getFormat());
					fail("an EC format for " + suite);
				} catch (UAFRuntimeException expected) {
				}
			}
		}
	}
}
