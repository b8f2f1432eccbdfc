/*
 * Acts as a test UAF client that answers registration, authentication and deregistration requests
 * using locally generated keys. The constructor resolves Config through Guice, picks a
 * registration store and loads authenticator specs from a directory of JSON files; it throws if
 * any of these steps fails, so every instance has a store and at least one spec. process reads the
 * operation from the first message's header and dispatches to a handler. Registration creates a
 * key pair per spec and records it in the store. Authentication looks up stored records per spec,
 * and deregistration deletes them. The registration and authentication handlers pass the resulting
 * authenticators to UAFClientRequestProcessor and return its response wrapped in a
 * ReceiveReqPayload JSON string.
 */
package com.gm.uaf.client;

import com.gmrz.uaf.protocol.v1.processor.exception.InvalidUAFMessageException;
import com.gmrz.uaf.protocol.v1.schema.AAID;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationRequest;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationResponse;
import com.gmrz.uaf.protocol.v1.schema.Authenticator;
import com.gmrz.uaf.protocol.v1.schema.AuthenticatorSpec;
import com.gmrz.uaf.protocol.v1.schema.DeregisterAuthenticator;
import com.gmrz.uaf.protocol.v1.schema.DeregisterationRequest;
import com.gmrz.uaf.protocol.v1.schema.KeyID;
import com.gmrz.uaf.protocol.v1.schema.RegistrationRequest;
import com.gmrz.uaf.protocol.v1.schema.RegistrationResponse;
import com.gmrz.uaf.servlet.v1.request.ReceiveReqPayload;
import com.gmrz.util.Convert;
import com.google.common.primitives.Bytes;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.helpers.Strings;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Holds the config, store, spec list and Gson shared by all handlers; uafClient is replaced with a
 * new UAFClientImpl on each registration or authentication call.
 */
public class UAFTestClient {
	private Config config = null;
	private UAFRegistrationStore regStore = null;
	private UAFClient uafClient = null;
	/**
	 * Keys used to reach header.op in the raw request JSON before it is mapped onto schema
	 * classes.
	 */
	private final String OP = "op";
	private final String HEADER = "header";
	/**
	 * Filled only by initializeAuthSpecs; the handlers iterate it in file-listing order, which
	 * decides the lookup order during authentication.
	 */
	private List<AuthenticatorSpec> listauthenticatorSpecs = null;
	private Gson gson = null;
	private static final Logger LOG = LogManager.getLogger(UAFTestClient.class);

	/**
	 * UAFTestClient constructor. Initializes client API's
	 * 
	 * @param configFile
	 * @throws Exception
	 */
	public UAFTestClient(String configFile) throws Exception {
		String regStoreFileName = null;
		String regStoreType = null;
		final ClientModule clientModule = new ClientModule();
		clientModule.setClientConfiguration(configFile);
		final Injector injector = Guice.createInjector(clientModule);
		Config config = injector.getInstance(Config.class);
		this.config = config;

		// If the config gives no store type, regStoreType stays null and the final else throws.
		if (config.regStoreType != null) {
			regStoreType = config.regStoreType;
		}
		// Type matching ignores case, so "FILE" and "file" both select the file store; file mode
		// also needs a non-empty file name or an exception is thrown.
		if ("file".equalsIgnoreCase(regStoreType)) {
			regStoreFileName = config.regStoreFileName;
			regStore = new UAFFileRegistrationStore(regStoreFileName);
			if (Strings.isEmpty(regStoreFileName)) {
				throw new Exception("Please specify storage file to use fileStorage with property - uaf.test.reg.store.file.name");
			}
		} else if ("none".equalsIgnoreCase(regStoreType)) {
			regStore = new UAFNullRegistrationStore();

		} else {
			throw new Exception("Please specify Registration Storage mode with property - uaf.test.reg.store.type");
		}

		gson = UAFClientSchemaBuilder.getTestClientGson();
		// A system property, when set, takes precedence over the configured metadata directory.
		String authenticatorSpecDir = System.getProperty(ClientConstants.UAF_TEST_AUTHENTICATOR_METADATA_DIR);
		if (authenticatorSpecDir == null) {
			authenticatorSpecDir = config.authenticatorSpecDir;
		}
		// Throws when no spec could be loaded, which aborts construction.
		initializeAuthSpecs(authenticatorSpecDir);
	}

	/**
	 * Initializes and loads the authenticator details from JSON file to AuthenticatorSpec object
	 * 
	 * @param authenticatorSpecDir
	 * @throws Exception
	 */
	private void initializeAuthSpecs(String authenticatorSpecDir) throws Exception {
		// A null or empty path, or a path that is not a directory, leaves the list null, so the
		// check below throws.
		if (Strings.isNotEmpty(authenticatorSpecDir)) {
			File specDir = new File(authenticatorSpecDir);

			if (specDir.isDirectory()) {
				listauthenticatorSpecs = new ArrayList<AuthenticatorSpec>();

				File[] listFiles = specDir.listFiles();

				// Each file is parsed on its own, and a file that fails to read or parse is logged
				// and skipped. Construction still fails if no file loads.
				for (File file : listFiles) {
					try (FileReader reader = new FileReader(file)) {
						AuthenticatorSpec spec = gson.fromJson(reader, AuthenticatorSpec.class);
						listauthenticatorSpecs.add(spec);
					} catch (Exception ex) {
						LOG.error("Error initializing authenticator from metadata file - {} Exception is - {}", file.toString(), ex);
					}
				}
			}
		}
		// Runs for both a missing directory and a directory where every file failed.
		if (null == listauthenticatorSpecs || listauthenticatorSpecs.isEmpty()) {
			throw new Exception(
					"Please ensure that valid authentictor metadata files are present at directory mentioned mode with property - uaf.test.authenticator.metadata.dir");
		}
	}

	/**
	 * This method handles all UAF request(REG, AUTH and DEREG)
	 * 
	 * @param uafRequest
	 * @param AuthUserName
	 * @param isAddUVI
	 * @return
	 * @throws Exception
	 */
	public String process(String uafRequest, String AuthUserName,String isAddUVI) throws Exception {
		String uafResponse = null;
		JSONParser jsonParser = new JSONParser();

		// A null or empty request returns null without parsing.
		if (Strings.isNotEmpty(uafRequest)) {
			JSONArray jsonArray = (JSONArray) jsonParser.parse(uafRequest);

			// Only the first element of the array is inspected and later handled, even when the
			// array carries several messages.
			JSONObject firstRequest = (JSONObject) jsonArray.get(0);
			JSONObject uafheader = (JSONObject) firstRequest.get(HEADER);
			String operation = (String) uafheader.get(OP);
			
			// "Reg" must match exactly, while the other operations match by substring. A
			// deregistration therefore never reaches the registration branch, and an unknown
			// operation returns null.
			if (operation.equals("Reg")) {
				List<RegistrationRequest> requests = gson.fromJson(new StringReader(uafRequest), new TypeToken<List<RegistrationRequest>>() {
				}.getType());
				uafResponse = getUafRegResponse(requests.get(0), AuthUserName);				
			} else if (operation.contains("Auth")) {
				List<AuthenticationRequest> requests = gson.fromJson(new StringReader(uafRequest), new TypeToken<List<AuthenticationRequest>>() {
				}.getType());
				uafResponse = getUafAuthResponse(requests.get(0), AuthUserName, isAddUVI);
			} else if (operation.contains("Dereg")) {
				List<DeregisterationRequest> requests = gson.fromJson(new StringReader(uafRequest), new TypeToken<List<DeregisterationRequest>>() {
				}.getType());
				// Deregistration produces no body, so process returns null for it.
				getUafDeRegResponse(requests.get(0));
			}
		}
		return uafResponse;
	}

	/**
	 * Processes the Authentication request and build the Authentication response by calling the client API
	 * 
	 * @param authRequest
	 * @param AuthUserName
	 * @param isAddUVI 
	 * @return
	 * @throws Exception
	 */
	private String getUafAuthResponse(AuthenticationRequest authRequest, String AuthUserName, String isAddUVI) throws Exception {
		String uafAuthResponse = null;
		UAFClientRequestProcessor clientReqProcessor = new UAFClientRequestProcessor(config);
		AuthenticationResponse authRes = new AuthenticationResponse();

		List<Authenticator> authenticators = new ArrayList<Authenticator>();
		AuthRecord authRecord = null;
		Authenticator authenticator = null;

		Iterator<AuthenticatorSpec> itr = listauthenticatorSpecs.iterator();
		while (itr.hasNext()) {
			AuthenticatorSpec spec = itr.next();
			authenticator = null;
			authRecord = null;

			// Until one record is found, each spec is looked up by application ID; after that,
			// later specs are looked up by username. With specs A and B, if A yields a record, B
			// is queried by username; if A yields none, B is again queried by application ID.
			if (authenticators.isEmpty()) {
				authRecord = regStore.getAuthenticatorFromAppID(authRequest.getOperationHeader().getApplicationID(), spec.getAAID().toString(),
						spec.getAlgorithm(), AuthUserName, isAddUVI);
			} else {
				authRecord = regStore.getAuthenticatorFromUsername(AuthUserName, authRequest.getOperationHeader().getApplicationID(), spec.getAAID()
						.toString(), spec.getAlgorithm(), isAddUVI);
			}
			if (null != authRecord) {
				authenticator = getAuthenticator(authRecord, spec);
				authenticators.add(authenticator);
			}

		}

		if (authRequest == null) {
			return uafAuthResponse;
		}
		if (authRequest.getPolicy() == null) {
			return uafAuthResponse;
		}

		// With no stored record for any spec, null is returned and the request processor is never
		// called.
		if (authenticators.isEmpty()) {
			// no authenticators registered for this user
			return uafAuthResponse;
		} else {
			uafClient = new UAFClientImpl(config, regStore);
			authRes = clientReqProcessor.processAuthRequest(authRequest, uafClient, authenticators);

			List<AuthenticationResponse> authRespList = new ArrayList<AuthenticationResponse>();
			authRespList.add(authRes);
			// The response list is serialized and then placed as a string in uafResponse, and the
			// payload is serialized again, so the UAF message is nested as an encoded string.
			Type type = new TypeToken<List<AuthenticationResponse>>() {
			}.getType();
			String resMessage = UAFClientSchemaBuilder.getTestClientGson().toJson(authRespList, type);
			ReceiveReqPayload authSendPayload = new ReceiveReqPayload();
			authSendPayload.setUafResponse(resMessage);
			uafAuthResponse = UAFClientSchemaBuilder.getTestClientGson().toJson(authSendPayload);
		}
		return uafAuthResponse;
	}

	/**
	 * Builds an Authenticator from a stored registration record
	 * 
	 * @param authRecord
	 * @param spec
	 * @return
	 * @throws JsonSyntaxException
	 * @throws JsonIOException
	 * @throws FileNotFoundException
	 * @throws InvalidUAFMessageException
	 */
	private Authenticator getAuthenticator(AuthRecord authRecord, AuthenticatorSpec spec) throws JsonSyntaxException, JsonIOException, FileNotFoundException,
			InvalidUAFMessageException {
		authRecord.getUsername();
		String privateKey = authRecord.getPrivateKey();
		String aaId = authRecord.getAaId();
		String keyId = authRecord.getKeyId();

		Authenticator authenticator = new Authenticator();
		AAID authAAID = new AAID();
		// The AAID is re-parsed from the stored string rather than taken from the spec.
		authenticator.setAAID(authAAID.parse(aaId));
		authenticator.setAuthenticatorVersion(spec.getAuthenticatorVersion().shortValue());
		authenticator.setMetadata(spec);
		int keyFormat = spec.getKeyFormat();
		// The stored private key goes into the pubKey field, matching buildAuthenticator at
		// registration, so both paths hand the client the same Base64 private key.
		authenticator.setPubKey(privateKey);
		// The key ID was stored as text at registration and is decoded from Base64 back to raw
		// bytes here.
		authenticator.setKeyID(new KeyID().withId(Convert.fromBase64(keyId)));
		authenticator.setKeyFormat(keyFormat);
		authenticator.setUvi(authRecord.getUvi());
		return authenticator;
	}

	/**
	 * Utility method to merge 2 byte arrays
	 * 
	 * @param first
	 * @param second
	 * @return
	 */
	public static byte[] byteMerger(byte[] first, byte[] second) {
		// The result length is the sum of both lengths. For example, 3 bytes plus 2 bytes gives 5,
		// with second starting at index 3.
		byte[] merged = new byte[first.length + second.length];
		System.arraycopy(first, 0, merged, 0, first.length);
		System.arraycopy(second, 0, merged, first.length, second.length);
		return merged;
	}

	/**
	 * Processes the Registration request and build the Registration response by calling the client API
	 * 
	 * @param request
	 * @param AuthUserName
	 * @return
	 * @throws Exception
	 */
	public String getUafRegResponse(RegistrationRequest request, String AuthUserName) throws Exception {
		String uafRegResponse = null;
		UAFClientRequestProcessor clientReqProcessor = new UAFClientRequestProcessor(config);
		RegistrationResponse regRes = new RegistrationResponse();

		Authenticator authenticator = null;
		KeyPair keypair = null;

		List<Authenticator> authenticators = new ArrayList<Authenticator>();
		Iterator<AuthenticatorSpec> itr = listauthenticatorSpecs.iterator();

		while (itr.hasNext()) {
			AuthenticatorSpec spec = itr.next();
			if (null != spec) {
				// A fresh key pair is generated for every spec on every registration, so
				// registering twice adds new records rather than reusing keys.
				keypair = config.uafClientCryptoEngine.generateKeyPair(spec.getAlgorithm());
				authenticator = buildAuthenticator(config, spec.getAAID(), spec, keypair);

				int algorithm = spec.getAlgorithm();
				AuthRecord authRecord = new AuthRecord();
				// A non-blank AuthUserName wins. Otherwise the request's username is cut at the
				// first underscore, so "alice_7" becomes "alice"; a name without an underscore is
				// used whole.
				if (null != AuthUserName && !"".equals(AuthUserName.trim())) {
					authRecord.setUsername(AuthUserName);
					authenticator.setUserName(AuthUserName);
				} else {
					String s = request.getUsername();
					String[] sarr = s.split("_");
					authRecord.setUsername(sarr[0]);
					authenticator.setUserName(sarr[0]);
				}
				// getAuthenticator later reads this key ID back with Convert.fromBase64, and the
				// application ID set below is the key for the first authentication lookup.
				authRecord.setKeyId(authenticator.getKeyID().toString());
				authRecord.setAaId(authenticator.getAAID().toString());
				authRecord.setPrivateKey(Convert.toBase64(keypair.getPrivate().getEncoded()));
				authRecord.setPublicKey(Convert.toBase64(keypair.getPublic().getEncoded()));
				authRecord.setAlgorithm(String.valueOf(algorithm));
				authRecord.setAppID(request.getHeader().getApplicationID());
				// Records are added to the store before the request is processed.
				// saveAuthenticatorData runs only after the response is built and is not reached
				// if processing throws.
				regStore.addAuthenticator(authRecord);
				authenticators.add(authenticator);
			}
		}

		uafClient = new UAFClientImpl(config, regStore);
		regRes = clientReqProcessor.processRegRequest(request, uafClient, authenticators);

		List<RegistrationResponse> regResList = new ArrayList<RegistrationResponse>();
		regResList.add(regRes);

		Type type = new TypeToken<List<RegistrationResponse>>() {
		}.getType();
		String responseMessage = UAFClientSchemaBuilder.getTestClientGson().toJson(regResList, type);

		ReceiveReqPayload regsendPayload = new ReceiveReqPayload();
		regsendPayload.setUafResponse(responseMessage);
		uafRegResponse = UAFClientSchemaBuilder.getTestClientGson().toJson(regsendPayload);
		regStore.saveAuthenticatorData();
		return uafRegResponse;
	}

	/**
	 * Handles the Deregistration flow
	 * 
	 * @param deRegRequest
	 * @throws Exception
	 */
	private void getUafDeRegResponse(DeregisterationRequest deRegRequest) throws Exception {
		// A null request does nothing. Otherwise each listed AAID and key ID pair is deleted, then
		// the store is saved once.
		if (null != deRegRequest) {
			List<DeregisterAuthenticator> DeregAuthenticator = deRegRequest.getDeregisterAuthenticators();
			Iterator<DeregisterAuthenticator> itr = DeregAuthenticator.iterator();
			while (itr.hasNext()) {
				DeregisterAuthenticator authenticator = itr.next();
				String aaID = authenticator.getAaid().format();
				String keyID = authenticator.getKeyID().toString();
				regStore.deleteAuthenticator(aaID, keyID);
			}
			regStore.saveAuthenticatorData();
		}
	}

	/**
	 * Utility method to build Authenticator object
	 * 
	 * @param config
	 * @param aaid
	 * @param spec
	 * @param keypair
	 * @return
	 * @throws GeneralSecurityException
	 */
	public static Authenticator buildAuthenticator(final Config config, final AAID aaid, final AuthenticatorSpec spec, KeyPair keypair)
			throws GeneralSecurityException {
		// The spec supplies the version, metadata, algorithm and key format; the key pair supplies
		// the key and the key ID.
		Authenticator authenticator = new Authenticator();
		authenticator.setAAID(aaid);
		authenticator.setAuthenticatorVersion(spec.getAuthenticatorVersion().shortValue());
		authenticator.setMetadata(spec);
		int algoSuite = spec.getAlgorithm();
		int keyFormat = spec.getKeyFormat();
		String uAuthKeyString = null;
		byte[] keyID = null;
		// Key ID is the hash of the private key with a random salt appended
		PrivateKey privateKey = keypair.getPrivate();
		uAuthKeyString = Convert.toBase64(privateKey.getEncoded());
		Random random = new SecureRandom();
		byte[] salt = new byte[32];
		random.nextBytes(salt);
		byte[] privateKeybytes = privateKey.getEncoded();
		privateKeybytes = Bytes.concat(privateKeybytes, salt);
		// The key ID is the hash, under the spec's algorithm, of the encoded private key followed
		// by 32 random salt bytes. An N-byte encoding gives an input of N+32 bytes. The salt is
		// not kept, so the key ID cannot be recomputed from the key and must be read from the
		// stored record.
		keyID = config.uafClientCryptoEngine.hash(privateKeybytes, algoSuite);
		// To give Base64 string of key
		authenticator.setPubKey(uAuthKeyString);
		authenticator.setKeyID(new KeyID().withId(keyID));
		authenticator.setKeyFormat(keyFormat);
		return authenticator;
	}

	/**
	 * Returns the first spec whose AAID string equals the argument, or null when none matches; the
	 * search is linear over the loaded specs.
	 */
	public AuthenticatorSpec getSpecFromAAID(String aaid) {
		Iterator<AuthenticatorSpec> itr = listauthenticatorSpecs.iterator();
		while (itr.hasNext()) {
			AuthenticatorSpec spec = itr.next();
			if (spec.getAAID().toString().equals(aaid)) {
				return spec;
			}
		}
		return null;
	}
}
