package com.gm.uaf.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ValidateSelfSignedCertTest {
	/** Runs the command and returns what it printed, standard output then standard error. */
	private static String run(String... args) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			ValidateSelfSignedCert.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	@Test
	public void checksTheCertificateOfAKeyEntryOrATrustedEntry() {
		assertEquals("", run("conf/attestation.jks", "uaftest", "uaf-attestation"));
		// chain.jks: "issued", a key entry whose certificate "ca" issued; "ca", a trusted certificate
		String issued = run("src/test/resources/chain.jks", "uaftest", "issued");
		assertTrue(issued, issued.startsWith("Certificate is not self signed"));
		assertTrue(issued, issued.contains("Validation failure, cert["));
		assertEquals("", run("src/test/resources/chain.jks", "uaftest", "ca"));
		assertTrue(run("conf/attestation.jks").contains("ValidateCert keystore password alias"));
	}
}
