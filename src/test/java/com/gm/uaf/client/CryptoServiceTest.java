/*
 * Checks how the engine picks its crypto service from uaf.test.crypto.service.class.name. A
 * loadable class is used for a registration under suite 7, and each of its five methods must be
 * called. A class name that can't be loaded leaves the default service in place and prints a
 * message.
 */
package com.gm.uaf.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gmrz.uaf.common.Constants.UAFV1AssertionTag;
import com.gmrz.uaf.protocol.v1.schema.ASMRegResponse;
import com.gmrz.uaf.protocol.v1.schema.KeyRegistrationData;
import com.google.inject.Guice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void anUnknownSuiteIsHandedToTheCallersService() throws Exception {
		// CALLED is static and outlives each client, so it is cleared before this test records its
		// calls.
		P256CryptoService.CALLED.clear();
		// The metadata statement sets suite 7 and key format 0x101 for the one authenticator.
		UAFTestClient client = new UAFTestClient(ClientFixture.config(folder, ClientFixture.metadata(folder, 1, 7, 0x101),
				"uaf.test.crypto.service.class.name=" + P256CryptoService.class.getName()));

		ASMRegResponse registration = ClientFixture.registrations(
				client.process(ClientFixture.read("conf/requests/reg.json"), "alice", "0")).get(0).getAssertions().get(0)
				.getAuthenticatorResponse();
		KeyRegistrationData krd = registration.getKRD();
		assertEquals(7, krd.getSignAlgorithm());
		// P256CryptoService signs with SHA256withECDSA, so the KRD's signature is verified with
		// that algorithm.
		assertTrue(ClientFixture.verifies(ClientFixture.krdKey(krd.getPubKey()), "SHA256withECDSA",
				ClientFixture.tlv(UAFV1AssertionTag.TAG_UAFV1_KRD, krd.getReceivedKRDBytes()), registration.getSignature()));
		assertEquals(new HashSet<String>(Arrays.asList("generateKeyPair", "hash", "getPublicKey", "getPrivateKey", "signBytes")),
				P256CryptoService.CALLED);
	}

	@Test
	public void aClassThatCantBeLoadedFallsBackToTheDefault() throws Exception {
		String config = ClientFixture.config(folder, "uaf.test.crypto.service.class.name=no.such.CryptoService");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The fallback message goes to System.out, so output is captured here and restored in
		// finally even if an assertion throws.
		System.setOut(new PrintStream(printed, true));
		try {
			new UAFTestClient(config);
			// A module built directly gives an injector from which the engine, and so its service
			// field, can be read.
			ClientModule module = new ClientModule();
			module.setClientConfiguration(config);
			UAFClientCryptoEngine engine = Guice.createInjector(module).getInstance(UAFClientCryptoEngine.class);
			assertTrue(engine.uafClientCryptoService instanceof DefaultUAFClientCryptoService);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("Failed to load default custom crypto class - no.such.CryptoService"));
	}
}
