/*
 * Shared set-up for the client tests. It builds a config file per test from the sample
 * conf/client.properties with the store file moved into the test's folder, and writes a
 * one-statement metadata folder. It also parses the client's output, whose uafResponse member
 * holds the UAF message array as a string. Finally, it rebuilds the TLV bytes that assertions sign
 * and verifies their signatures with BouncyCastle.
 */
package com.gm.uaf.client;

import com.gmrz.uaf.common.Constants.UAFV1AssertionTag;
import com.gmrz.uaf.common.TLVType2;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationResponse;
import com.gmrz.uaf.protocol.v1.schema.RegistrationResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.junit.rules.TemporaryFolder;

/** The tests' set-up: the sample configuration with a store of their own, and the UAF checks. */
final class ClientFixture {
	/**
	 * The appID that response headers must carry; tests also replace it in requests to make them
	 * fail.
	 */
	static final String APP_ID = "https://uaf.sample-bank.example/facets/facets.uaf";

	private ClientFixture() {
	}

	/** conf/client.properties with the store file in the folder, then the lines given. */
	static String config(TemporaryFolder folder, String... lines) throws Exception {
		StringBuilder text = new StringBuilder(read("conf/client.properties"));
		// These lines are appended after the sample's text, and the tests rely on a later line
		// overriding the sample's value for the same key.
		text.append("\nuaf.test.reg.store.file.name=").append(store(folder));
		for (String line : lines) {
			text.append('\n').append(line);
		}
		// newFile picks a new name on each call, so one test can build several configs in the same
		// folder.
		File file = folder.newFile();
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/** A metadata folder holding one statement: basic surrogate, text transactions. */
	static String metadata(TemporaryFolder folder, int version, int suite, int keyFormat) throws Exception {
		File dir = folder.newFolder();
		// The AAID is fixed at ABCD#0003; version, suite and key format come from the caller, for
		// example 257, 2 and 0x101 in ReadBackTest.
		Files.write(new File(dir, "spec.json").toPath(), ("{\"aaid\":\"ABCD#0003\",\"authenticatorVersion\":" + version
				+ ",\"authenticationAlgorithm\":" + suite + ",\"publicKeyAlgAndEncoding\":" + keyFormat + ",\"attestationTypes\":[15880],"
				+ "\"tcDisplayContentType\":\"text/plain\"}").getBytes(StandardCharsets.UTF_8));
		// Returns a config line rather than a path, so it can be passed straight to config() as an
		// extra line.
		return "uaf.test.authenticator.metadata.dir=" + dir;
	}

	static File store(TemporaryFolder folder) {
		// Every call gives the same path, so storeRecords reads exactly the file that config()
		// named.
		return new File(folder.getRoot(), "registrations.json");
	}

	static JsonArray storeRecords(TemporaryFolder folder) throws Exception {
		return jsonArray(read(store(folder).getPath()));
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	static List<RegistrationResponse> registrations(String processed) throws Exception {
		// The client's Gson has the schema adapters that read the base64 assertions into objects.
		return UAFClientSchemaBuilder.getTestClientGson().fromJson(uafResponse(processed),
				new TypeToken<List<RegistrationResponse>>() {
				}.getType());
	}

	static List<AuthenticationResponse> authentications(String processed) throws Exception {
		return UAFClientSchemaBuilder.getTestClientGson().fromJson(uafResponse(processed),
				new TypeToken<List<AuthenticationResponse>>() {
				}.getType());
	}

	static JsonObject header(String processed) {
		return jsonArray(uafResponse(processed)).get(0).getAsJsonObject().getAsJsonObject("header");
	}

	static JsonArray jsonArray(String json) {
		return JsonParser.parseString(json).getAsJsonArray();
	}

	private static String uafResponse(String processed) {
		return JsonParser.parseString(processed).getAsJsonObject().get("uafResponse").getAsString();
	}

	static byte[] tlv(UAFV1AssertionTag tag, byte[] value) {
		return tlv(tag.getTagValue(), value);
	}

	static byte[] tlv(short tag, byte[] value) {
		// An empty anonymous subclass supplies an instance that holds the single segment added
		// here.
		TLVType2 tlv = new TLVType2() {
		};
		tlv.addTLVSegment(tag, value);
		return tlv.getTLVBytes();
	}

	static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	/** A KRD public key: a 65-byte X9.62 point on secp256r1, or an X.509 key. */
	static PublicKey krdKey(byte[] pubKey) throws Exception {
		KeyFactory factory = KeyFactory.getInstance("EC", new BouncyCastleProvider());
		// 65 bytes is a raw point: 0x04, then 32 bytes of X and 32 bytes of Y. Any other length is
		// read as an X.509 encoding.
		if (pubKey.length == 65) {
			ECNamedCurveParameterSpec curve = ECNamedCurveTable.getParameterSpec("secp256r1");
			return factory.generatePublic(new ECPublicKeySpec(curve.getCurve().decodePoint(pubKey), curve));
		}
		return factory.generatePublic(new X509EncodedKeySpec(pubKey));
	}

	/** Verifies a signature of a UAF suite; a 64-byte ECDSA r||s is taken back to DER first. */
	static boolean verifies(PublicKey key, String algorithm, byte[] signed, byte[] signature) throws Exception {
		// Java's Signature expects DER for ECDSA. A 64-byte value from a RAW suite is split into r
		// (bytes 0–31) and s (bytes 32–63), each read as unsigned, and re-encoded as a SEQUENCE of
		// two INTEGERs. Any other length is passed through as already DER.
		if (algorithm.endsWith("ECDSA") && signature.length == 64) {
			signature = new DERSequence(new ASN1Encodable[] {
					new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 0, 32))),
					new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 32, 64))) }).getEncoded();
		}
		Signature verifier = Signature.getInstance(algorithm, new BouncyCastleProvider());
		verifier.initVerify(key);
		verifier.update(signed);
		return verifier.verify(signature);
	}
}
