/*
 * Each test registers alice through conf/requests/reg.json with a new client whose store lives in
 * the test's temporary folder, and keeps each returned KRD by AAID. The tests then run
 * authentication, deregistration and refused requests against those registrations. signedFor is
 * the shared check for every authentication response: key ID, hashed final challenge, nonce
 * length, counter and signature are compared with the KRD of the same AAID. The tests also cover
 * UVI renewal, requests that return null, and a second client that reads the same store file.
 */
package com.gm.uaf.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gmrz.uaf.common.Constants.UAFV1AssertionTag;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationAssertion;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationResponse;
import com.gmrz.uaf.protocol.v1.schema.KeyRegistrationData;
import com.gmrz.uaf.protocol.v1.schema.RegistrationAssertion;
import com.gmrz.uaf.protocol.v1.schema.SignData;
import com.gmrz.util.Convert;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthenticationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Kept so that a second client can be built over the same store file in
	 * aNewClientAuthenticatesWithTheKeptRegistrations.
	 */
	private String config;
	private UAFTestClient client;
	/** The KRD of each registration of alice, by AAID. */
	private final Map<String, KeyRegistrationData> registered = new HashMap<String, KeyRegistrationData>();

	@Before
	public void registerAlice() throws Exception {
		// The config's store file is in this test's own temporary folder, so each test starts with
		// only the registrations made here.
		config = ClientFixture.config(folder);
		client = new UAFTestClient(config);
		// The last argument is the client's isAddUVI flag; "0" keeps the registered UVI, while
		// authenticationBranches passes "1" to get a new one.
		String processed = client.process(ClientFixture.read("conf/requests/reg.json"), "alice", "0");
		for (RegistrationAssertion assertion : ClientFixture.registrations(processed).get(0).getAssertions()) {
			KeyRegistrationData krd = assertion.getAuthenticatorResponse().getKRD();
			// Keyed by AAID, so a second registration under the same AAID would replace the first
			// in this map.
			registered.put(krd.getAAID(), krd);
		}
	}

	private static String authRequest() throws Exception {
		return ClientFixture.read("conf/requests/auth.json");
	}

	/** Checks the assertions' signatures and keys; returns their signed data by AAID. */
	private Map<String, SignData> signedFor(String processed) throws Exception {
		// Only the first response in the UAF message array is checked.
		AuthenticationResponse response = ClientFixture.authentications(processed).get(0);
		// The expected hash is SHA-256 over the UTF-8 bytes of the base64url FCP text itself, not
		// over the decoded JSON.
		byte[] fcHash = ClientFixture.sha256(Convert.toUtf8(response.getFCPBase64()));
		Map<String, SignData> signed = new HashMap<String, SignData>();
		for (AuthenticationAssertion assertion : response.getAuthenticatorAssertions()) {
			SignData signData = assertion.getSignResponse().getSignData();
			KeyRegistrationData krd = registered.get(signData.getAAID());
			// An AAID that setup did not register gives a null KRD here, and the test then fails
			// with a NullPointerException.
			assertArrayEquals(krd.getKeyID(), signData.getKeyID());
			assertArrayEquals(fcHash, signData.getHashedFinalChallenge());
			assertEquals(32, signData.getAuthenticatorNonce().length);
			// The counter is expected to stay 0 on every authentication in these tests, including
			// repeated ones.
			assertEquals(0, signData.getSignCounter());
			// The signature covers the signed data with its own TAG_UAFV1_SIGNED_DATA header, so
			// the received body bytes are wrapped again before verifying.
			byte[] signedBytes = ClientFixture.tlv(UAFV1AssertionTag.TAG_UAFV1_SIGNED_DATA, signData.getReceivedBytes());
			assertTrue(ClientFixture.verifies(ClientFixture.krdKey(krd.getPubKey()), "SHA256withECDSA", signedBytes,
					assertion.getSignResponse().getSignature()));
			signed.put(signData.getAAID(), signData);
		}
		return signed;
	}

	@Test
	public void signsEachRegistrationWithTheHashOfItsTransaction() throws Exception {
		String processed = client.process(authRequest(), "alice", "0");

		JsonObject header = ClientFixture.header(processed);
		assertEquals("Auth", header.get("op").getAsString());
		assertEquals(ClientFixture.APP_ID, header.get("appID").getAsString());
		String fcParams = new String(Convert.fromBase64(ClientFixture.authentications(processed).get(0).getFCPBase64()), "UTF-8");
		assertTrue(fcParams, fcParams.contains("\"challenge\":\"HQ1VkTUQC1NJDOo6OOWdxewrb9i5WthjfKIehFxpeuU\""));

		Map<String, SignData> signed = signedFor(processed);
		// One assertion for each of the two authenticators registered in setup.
		assertEquals(2, signed.size());
		JsonArray transactions = ClientFixture.jsonArray(authRequest()).get(0).getAsJsonObject().getAsJsonArray("transaction");
		JsonArray records = ClientFixture.storeRecords(folder);
		for (int i = 0; i < 2; i++) {
			JsonObject record = records.get(i).getAsJsonObject();
			// Records are matched to assertions by AAID, so the order in the store file does not
			// matter.
			SignData signData = signed.get(record.get("aaId").getAsString());
			assertArrayEquals(Convert.fromBase64(record.get("uvi").getAsString()), signData.getUvi());
			assertEquals(0x02, signData.getAuthenticationMode());
			// ABCD#0001 is checked against the request's first transaction and any other AAID
			// against the second. The hash is SHA-256 of the decoded content bytes.
			JsonObject transaction = transactions.get("ABCD#0001".equals(signData.getAAID()) ? 0 : 1).getAsJsonObject();
			assertArrayEquals(ClientFixture.sha256(Convert.fromBase64(transaction.get("content").getAsString())),
					signData.getTransactionTextHash());
		}
	}

	@Test
	public void authenticationBranches() throws Exception {
		// The lazy pattern drops the whole transaction array up to its first "]," together with
		// that trailing comma.
		String withoutTransaction = authRequest().replaceFirst("\"transaction\":\\[.*?\\],", "");
		for (SignData signData : signedFor(client.process(withoutTransaction, "alice", "0")).values()) {
			// Without a transaction, the mode is 0x01 and the transaction hash is empty instead of
			// 32 bytes.
			assertEquals(0x01, signData.getAuthenticationMode());
			assertEquals(0, signData.getTransactionTextHash().length);
		}

		// The same authenticator is signed once with isAddUVI "0" and once with "1"; the second
		// UVI must be 32 bytes and differ from the first.
		SignData before = signedFor(client.process(authRequest(), "alice", "0")).get("ABCD#0001");
		SignData renewed = signedFor(client.process(authRequest(), "alice", "1")).get("ABCD#0001");
		assertEquals(32, renewed.getUvi().length);
		assertFalse(java.util.Arrays.equals(before.getUvi(), renewed.getUvi()));

		// An unknown user, a different app ID and a request without its policy each make process
		// return null rather than throw.
		assertNull(client.process(authRequest(), "bob", "0"));
		assertNull(client.process(authRequest().replace(ClientFixture.APP_ID, "https://other.example"), "alice", "0"));
		assertNull(client.process(authRequest().replaceFirst(",\"policy\":\\{.*\\}\\}", "}"), "alice", "0"));
		try {
			// Without its image/png transaction, ABCD#0002 has nothing to sign, and process is
			// expected to throw instead of returning null.
			client.process(authRequest().replaceFirst(",\\{\"contentType\":\"image/png\".*?\\}", ""), "alice", "0");
			fail("authenticated ABCD#0002 without a PNG transaction");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void deregistrationRemovesTheRecord() throws Exception {
		JsonObject record = ClientFixture.storeRecords(folder).get(0).getAsJsonObject();
		String aaid = record.get("aaId").getAsString();
		// The Dereg message is built by hand from the first stored record's AAID and key ID.
		String dereg = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Dereg\",\"appID\":\"" + ClientFixture.APP_ID
				+ "\"},\"authenticators\":[{\"aaid\":\"" + aaid + "\",\"keyID\":\"" + record.get("keyId").getAsString() + "\"}]}]";

		// Deregistration produces no response, so process returns null.
		assertNull(client.process(dereg, "alice", "0"));

		JsonArray records = ClientFixture.storeRecords(folder);
		assertEquals(1, records.size());
		// The record left must belong to the other authenticator, and only that one still signs
		// afterwards.
		assertFalse(aaid.equals(records.get(0).getAsJsonObject().get("aaId").getAsString()));
		Map<String, SignData> signed = signedFor(client.process(authRequest(), "alice", "0"));
		assertEquals(1, signed.size());
		assertFalse(signed.containsKey(aaid));
	}

	@Test
	public void aNewClientAuthenticatesWithTheKeptRegistrations() throws Exception {
		// A new client over the same config reads the two records that setup wrote to the store
		// file.
		UAFTestClient another = new UAFTestClient(config);
		assertEquals(2, signedFor(another.process(authRequest(), "alice", "0")).size());
	}
}
