/*
 * Checks that with the reorder flags set, the client writes KRD and signed-data TLVs in a
 * different tag order. The test verifies that these still verify against the new key and read back
 * every field. A client without the flags, over the same store, starts its KRD with the AAID tag.
 * A second test builds assertions with an empty KRD, signed data or signature, and expects Gson to
 * refuse them with a TLV parsing error.
 */
package com.gm.uaf.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gmrz.uaf.common.Constants.AttestationType;
import com.gmrz.uaf.common.Constants.UAFV1AssertionTag;
import com.gmrz.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.gmrz.uaf.protocol.v1.schema.ASMRegResponse;
import com.gmrz.uaf.protocol.v1.schema.ASMSignResponse;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationAssertion;
import com.gmrz.uaf.protocol.v1.schema.KeyRegistrationData;
import com.gmrz.uaf.protocol.v1.schema.SignData;
import com.gmrz.util.Convert;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadBackTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static short firstTag(byte[] tlv) {
		// UAF TLV tags are little-endian, so the first two bytes give the tag of the first
		// segment.
		return ByteBuffer.wrap(tlv).order(ByteOrder.LITTLE_ENDIAN).getShort();
	}

	@Test
	public void reorderedTagsAreSignedAndReadBackWholly() throws Exception {
		// Version 257, suite 2 and key format 0x101 for ABCD#0003.
		String metadata = ClientFixture.metadata(folder, 257, 2, 0x101);
		UAFTestClient client = new UAFTestClient(ClientFixture.config(folder, metadata, "uaf.test.reorder.krd.tags=true",
				"uaf.test.reorder.signdata.tags=true"));

		ASMRegResponse registration = ClientFixture.registrations(
				client.process(ClientFixture.read("conf/requests/reg.json"), "alice", "0")).get(0).getAssertions().get(0)
				.getAuthenticatorResponse();
		KeyRegistrationData krd = registration.getKRD();
		// With reordering, the KRD starts with the final-challenge tag; in UAF order it starts
		// with the AAID tag, as checked at the end.
		assertEquals(UAFV1AssertionTag.TAG_FINAL_CHALLENGE.getTagValue(), firstTag(krd.getReceivedKRDBytes()));
		assertTrue(ClientFixture.verifies(ClientFixture.krdKey(krd.getPubKey()), "SHA256withECDSA",
				ClientFixture.tlv(UAFV1AssertionTag.TAG_UAFV1_KRD, krd.getReceivedKRDBytes()), registration.getSignature()));
		assertEquals(AttestationType.ATTESTATION_BASIC_SURROGATE, registration.getAttestationType());
		assertEquals("ABCD#0003", krd.getAAID());
		assertEquals(257, krd.getAuthenticatorVersion());
		// Registration uses mode 0x01, while the authentication below expects 0x02 because
		// auth.json carries a transaction.
		assertEquals(0x01, krd.getAuthenticatonMode());
		assertEquals(2, krd.getSignAlgorithm());
		assertEquals(0x101, krd.getKeyFormat());
		assertEquals(32, krd.getHashedFinalChallenge().length);
		assertEquals(0, krd.getSignCounter() + krd.getRegisterCounter());
		String uvi = ClientFixture.storeRecords(folder).get(0).getAsJsonObject().get("uvi").getAsString();
		assertArrayEquals(Convert.fromBase64(uvi), krd.getUvi());

		AuthenticationAssertion assertion = ClientFixture.authentications(
				client.process(ClientFixture.read("conf/requests/auth.json"), "alice", "0")).get(0).getAuthenticatorAssertions().get(0);
		SignData signData = assertion.getSignResponse().getSignData();
		// Reordered signed data starts with the authenticator nonce.
		assertEquals(UAFV1AssertionTag.TAG_AUTHENTICATOR_NONCE.getTagValue(), firstTag(signData.getReceivedBytes()));
		assertTrue(ClientFixture.verifies(ClientFixture.krdKey(krd.getPubKey()), "SHA256withECDSA",
				ClientFixture.tlv(UAFV1AssertionTag.TAG_UAFV1_SIGNED_DATA, signData.getReceivedBytes()),
				assertion.getSignResponse().getSignature()));
		assertEquals("ABCD#0003", signData.getAAID());
		assertEquals(257, signData.getAuthenticatorVersion());
		assertEquals(0x02, signData.getAuthenticationMode());
		assertEquals(2, signData.getSignAlgorithm());
		assertEquals(32, signData.getAuthenticatorNonce().length);
		// The metadata's text/plain display type gives a 32-byte transaction hash here.
		assertEquals(32, signData.getTransactionTextHash().length);
		assertArrayEquals(krd.getKeyID(), signData.getKeyID());
		assertArrayEquals(Convert.fromBase64(uvi), signData.getUvi());

		// Same metadata and, via ClientFixture.store, the same store file, but with no reorder
		// lines; bob registers so alice's record stays.
		UAFTestClient inUAFOrder = new UAFTestClient(ClientFixture.config(folder, metadata));
		krd = ClientFixture.registrations(inUAFOrder.process(ClientFixture.read("conf/requests/reg.json"), "bob", "0"))
				.get(0).getAssertions().get(0).getAuthenticatorResponse().getKRD();
		assertEquals(UAFV1AssertionTag.TAG_AAID.getTagValue(), firstTag(krd.getReceivedKRDBytes()));
	}

	@Test
	public void emptyPartsAreRefused() throws Exception {
		// Each part is built once with a one-byte value and once with an empty value, so each call
		// below leaves exactly one part empty.
		byte[] krd = ClientFixture.tlv(UAFV1AssertionTag.TAG_UAFV1_KRD, new byte[] { 1 });
		byte[] noKrd = ClientFixture.tlv(UAFV1AssertionTag.TAG_UAFV1_KRD, new byte[0]);
		byte[] signature = ClientFixture.tlv(UAFV1AssertionTag.TAG_SIGNATURE, new byte[] { 1 });
		byte[] noSignature = ClientFixture.tlv(UAFV1AssertionTag.TAG_SIGNATURE, new byte[0]);
		// The attestation type's tag is cast to short for the tlv(short, ...) overload; it wraps
		// the signature of a full-attestation registration.
		short basicFull = (short) AttestationType.ATTESTATION_BASIC_FULL.getTag();
		assertRefused(ASMRegResponse.class, UAFV1AssertionTag.TAG_UAFV1_REG_ASSERTION, krd, ClientFixture.tlv(basicFull, noSignature));
		assertRefused(ASMRegResponse.class, UAFV1AssertionTag.TAG_UAFV1_REG_ASSERTION, noKrd, ClientFixture.tlv(basicFull, signature));

		byte[] signedData = ClientFixture.tlv(UAFV1AssertionTag.TAG_UAFV1_SIGNED_DATA, new byte[] { 1 });
		byte[] noSignedData = ClientFixture.tlv(UAFV1AssertionTag.TAG_UAFV1_SIGNED_DATA, new byte[0]);
		assertRefused(ASMSignResponse.class, UAFV1AssertionTag.TAG_UAFV1_AUTH_ASSERTION, signedData, noSignature);
		assertRefused(ASMSignResponse.class, UAFV1AssertionTag.TAG_UAFV1_AUTH_ASSERTION, noSignedData, signature);
	}

	private static void assertRefused(Class<?> type, UAFV1AssertionTag outer, byte[] first, byte[] second) throws Exception {
		// The two parts are joined in order to form the outer assertion's value.
		byte[] both = ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
		Gson gson = UAFClientSchemaBuilder.getTestClientGson();
		try {
			// Quoted as a JSON string so that the schema adapter reads it as a base64 assertion.
			gson.fromJson("\"" + Convert.toBase64(ClientFixture.tlv(outer, both)) + "\"", type);
			fail("read an assertion with an empty part");
		} catch (JsonParseException e) {
			// The exception message is the error code, and its cause says which part was "not
			// found".
			assertEquals(UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED.toString(), e.getMessage());
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("not found"));
		}
	}
}
