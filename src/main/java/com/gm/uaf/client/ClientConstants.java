/*
 * Holds string constants for the test client. Some are dotted keys naming entries in the client
 * properties file, which ClientModule binds by name for injection into Config; the rest are fixed
 * literal values. Only the keys listed in ClientModule.getAllConfigurations are bound that way.
 */
package com.gm.uaf.client;

@SuppressWarnings("nls")
public class ClientConstants {
	/**
	 * This key is not in ClientModule's bound key list, so that module binds no named String for
	 * it, nor for the policy-name key below.
	 */
	public static final String UAF_PROTOCOL_VERSION = "uaf.protocol.version";
	public static final String UAF_AUTH_POLICY_NAME = "uaf.auth.policy.name";
	public static final String UAF_TEST_FACET_ID = "uaf.test.facet.id";
	public static final String UAF_TEST_ATTESTATION_KEYSTORE = "uaf.test.attestation.keystore";
	public static final String UAF_TEST_ATTESTATION_KEYSTORE_PASSWORD = "uaf.test.attestation.keystore.password";
	public static final String UAF_TEST_ATTESTATION_CERT_ALIAS = "uaf.test.attestation.cert.alias";
	public static final String UAF_TEST_REG_STORE_TYPE = "uaf.test.reg.store.type";
	public static final String UAF_TEST_REG_STORE_FILE_NAME = "uaf.test.reg.store.file.name";
	/**
	 * The name that ClientModule.configure binds the crypto service under.
	 */
	public static final String UAF_TEST_CRYPTO_SERVICE = "uaf.test.crypto.service";
	/**
	 * ClientModule reads this key directly instead of binding it. Its value is a fully qualified
	 * class name, which is instantiated through a public no-argument constructor.
	 */
	public static final String UAF_TEST_CRYPTO_SERVICE_CLASS_NAME = "uaf.test.crypto.service.class.name";
	public static final String UAF_TEST_AUTHENTICATOR_METADATA_DIR = "uaf.test.authenticator.metadata.dir";
	/**
	 * This key is bound as a String but injected into one of Config's Boolean fields, relying on
	 * Guice's conversion from strings; the same holds for the sign-data key below.
	 */
	public static final String UAF_TEST_REORDER_KRD_TAGS = "uaf.test.reorder.krd.tags";
	public static final String UAF_TEST_REORDER_SIGNDATA_TAGS = "uaf.test.reorder.signdata.tags";
	public static final String VERSION_1_0 = "1.0";
	public static final String DEFAULT = "default";
	public static final String FILE = "file";
	public static final String PUBLIC_KEY = "publicKey";
	public static final String PRIVATE_KEY = "privateKey";
	public static final String USERNAME = "username";
	public static final String KEYID = "keyId";
	public static final String AAID = "aaId";
	public static final String UTF_8 = "UTF-8";
	public static final String ALGORITHM = "algorithm";
	public static final String NONE = "none";
	public static final String AUTH = "Auth";
	public static final String REG = "Reg";
	public static final String DEREG = "Dereg";
	public static final String UAF_CONFIG = "uaf.config";
	public static final String APP_ID = "appID";

}
