/*
 * Covers registration with the sample configuration. Two authenticators are registered: ABCD#0001
 * with full attestation signed by the keystore certificate, and ABCD#0002 with surrogate
 * attestation signed by its own new key. Further tests cover an RSA authenticator described by
 * metadata, a missing attestation keystore, a blank user name, and constructor failures that name
 * the bad property. The last test checks that a module given two configuration files takes the
 * later file's values.
 */
package com.gm.uaf.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gmrz.uaf.common.Constants.AttestationType;
import com.gmrz.uaf.common.Constants.UAFV1AssertionTag;
import com.gmrz.uaf.protocol.v1.schema.ASMRegResponse;
import com.gmrz.uaf.protocol.v1.schema.ASMSignResponse;
import com.gmrz.uaf.protocol.v1.schema.KeyRegistrationData;
import com.gmrz.uaf.protocol.v1.schema.RegistrationAssertion;
import com.gmrz.uaf.protocol.v1.schema.RegistrationResponse;
import com.gmrz.util.Convert;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Guice;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegistrationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void registersOneKeyPerAuthenticatorSignedByItsAttestation() throws Exception {
		UAFTestClient client = new UAFTestClient(ClientFixture.config(folder));
		String processed = client.process(ClientFixture.read("conf/requests/reg.json"), "alice", "0");

		JsonObject header = ClientFixture.header(processed);
		assertEquals("Reg", header.get("op").getAsString());
		assertEquals(ClientFixture.APP_ID, header.get("appID").getAsString());
		// Only the start of serverData is compared with the value expected to come back from the
		// request.
		assertTrue(header.get("serverData").getAsString().startsWith("2qxD_XtdS250"));
		assertEquals(1, header.getAsJsonObject("upv").get("major").getAsInt());
		assertEquals(0, header.getAsJsonObject("upv").get("minor").getAsInt());

		RegistrationResponse response = ClientFixture.registrations(processed).get(0);
		// SHA-256 over the UTF-8 bytes of the base64url FCP text, as each KRD must carry.
		byte[] fcHash = ClientFixture.sha256(Convert.toUtf8(response.getFCPBase64()));
		assertEquals(2, response.getAssertions().size());
		KeyStore attestation = KeyStore.getInstance("JKS");
		// The sample keystore and its password; the alias is the one the sample config names, as
		// laterConfigurationFileWins checks.
		attestation.load(new FileInputStream("conf/attestation.jks"), "uaftest".toCharArray());
		Certificate attestationCert = attestation.getCertificate("uaf-attestation");
		for (RegistrationAssertion assertion : response.getAssertions()) {
			ASMRegResponse asm = assertion.getAuthenticatorResponse();
			KeyRegistrationData krd = asm.getKRD();
			assertArrayEquals(fcHash, krd.getHashedFinalChallenge());
			assertTrue(krd.getKeyID().length > 0);
			// The attestation signature covers the KRD wrapped again in its TAG_UAFV1_KRD header.
			byte[] signed = ClientFixture.tlv(UAFV1AssertionTag.TAG_UAFV1_KRD, krd.getReceivedKRDBytes());
			if ("ABCD#0001".equals(krd.getAAID())) {
				assertEquals(AttestationType.ATTESTATION_BASIC_FULL, asm.getAttestationType());
				assertEquals(65, krd.getPubKey().length);
				assertEquals(attestationCert, asm.getAttestationCerts().get(0));
				// Full attestation: the signature is made with the attestation certificate's key,
				// and that certificate is sent as the first attestation cert.
				assertTrue(ClientFixture.verifies(attestationCert.getPublicKey(), "SHA256withECDSA", signed, asm.getSignature()));
			} else {
				assertEquals("ABCD#0002", krd.getAAID());
				assertEquals(AttestationType.ATTESTATION_BASIC_SURROGATE, asm.getAttestationType());
				assertTrue(asm.getAttestationCerts().isEmpty());
				// Surrogate attestation sends no certificates, and the KRD is signed with the key
				// it registers.
				assertTrue(ClientFixture.verifies(ClientFixture.krdKey(krd.getPubKey()), "SHA256withECDSA", signed,
						asm.getSignature()));
			}
		}
		JsonArray records = ClientFixture.storeRecords(folder);
		assertEquals(2, records.size());
		for (int i = 0; i < records.size(); i++) {
			assertEquals("alice", records.get(i).getAsJsonObject().get("username").getAsString());
		}
	}

	@Test
	public void anRsaAuthenticatorRegistersAndAuthenticatesWithItsOwnSuite() throws Exception {
		// Metadata with version 2, suite 9 and key format 0x103 makes the one authenticator use
		// RSA.
		UAFTestClient client = new UAFTestClient(ClientFixture.config(folder, ClientFixture.metadata(folder, 2, 9, 0x103)));
		ASMRegResponse registration = ClientFixture.registrations(
				client.process(ClientFixture.read("conf/requests/reg.json"), "alice", "0")).get(0).getAssertions().get(0)
				.getAuthenticatorResponse();
		KeyRegistrationData krd = registration.getKRD();
		assertEquals(9, krd.getSignAlgorithm());
		// The public key is read as a DER sequence of modulus then exponent to rebuild the RSA
		// key.
		ASN1Sequence der = ASN1Sequence.getInstance(krd.getPubKey());
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				((ASN1Integer) der.getObjectAt(0)).getValue(), ((ASN1Integer) der.getObjectAt(1)).getValue()));
		assertTrue(ClientFixture.verifies(key, "SHA256withRSA",
				ClientFixture.tlv(UAFV1AssertionTag.TAG_UAFV1_KRD, krd.getReceivedKRDBytes()), registration.getSignature()));

		ASMSignResponse signed = ClientFixture.authentications(client.process(ClientFixture.read("conf/requests/auth.json"),
				"alice", "0")).get(0).getAuthenticatorAssertions().get(0).getSignResponse();
		assertEquals(9, signed.getSignData().getSignAlgorithm());
		assertTrue(ClientFixture.verifies(key, "SHA256withRSA",
				ClientFixture.tlv(UAFV1AssertionTag.TAG_UAFV1_SIGNED_DATA, signed.getSignData().getReceivedBytes()),
				signed.getSignature()));
	}

	@Test
	public void aFailedAssertionStopsTheRegistration() throws Exception {
		// The keystore path names a file that is never created, so the attestation step fails.
		UAFTestClient client = new UAFTestClient(ClientFixture.config(folder,
				"uaf.test.attestation.keystore=" + new File(folder.getRoot(), "missing.jks")));
		try {
			// The failure is thrown out of process rather than turned into a null result.
			client.process(ClientFixture.read("conf/requests/reg.json"), "alice", "0");
			fail("registered without the attestation keystore");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void blankUserNameTakesTheRequestsNameUpToItsFirstUnderscore() throws Exception {
		UAFTestClient client = new UAFTestClient(ClientFixture.config(folder));
		// A blank name makes the client take the name from the request, and the store then holds
		// this value.
		client.process(ClientFixture.read("conf/requests/reg.json"), " ", "0");
		assertEquals("5ca45e53a7720bca5e4c5902001c1e5ef0ff0b7e",
				ClientFixture.storeRecords(folder).get(0).getAsJsonObject().get("username").getAsString());
	}

	@Test
	public void constructionStopsOnAMissingStoreOrMetadata() throws Exception {
		// An empty or unknown store type, an empty store file name and a metadata file with
		// cut-short JSON must each make construction throw.
		assertConstructionFails("uaf.test.reg.store.type", ClientFixture.config(folder, "uaf.test.reg.store.type="));
		assertConstructionFails("uaf.test.reg.store.type", ClientFixture.config(folder, "uaf.test.reg.store.type=db"));
		assertConstructionFails("uaf.test.reg.store.file.name",
				ClientFixture.config(folder, "uaf.test.reg.store.file.name="));
		Files.write(folder.newFolder("metadata").toPath().resolve("bad.json"), "{\"aaid\":".getBytes());
		assertConstructionFails("uaf.test.authenticator.metadata.dir", ClientFixture.config(folder,
				"uaf.test.authenticator.metadata.dir=" + folder.getRoot() + "/metadata"));
	}

	private static void assertConstructionFails(String property, String config) {
		try {
			new UAFTestClient(config);
			fail("constructed with " + property + " wrong");
		} catch (Exception e) {
			// The exception message must end with the name of the property at fault.
			assertTrue(e.getMessage(), e.getMessage().endsWith(property));
		}
	}

	@Test
	public void laterConfigurationFileWins() throws Exception {
		// Both calls go to the same module; regStoreType and reOrderKRDTags must come from the
		// second file's appended lines.
		ClientModule module = new ClientModule();
		module.setClientConfiguration("conf/client.properties");
		module.setClientConfiguration(ClientFixture.config(folder, "uaf.test.reg.store.type=none",
				"uaf.test.reorder.krd.tags=true"));
		Config config = Guice.createInjector(module).getInstance(Config.class);
		assertEquals("none", config.regStoreType);
		assertTrue(config.reOrderKRDTags);
		assertEquals("uaf-attestation", config.attestationCertAlias);
	}
}
