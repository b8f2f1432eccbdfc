/*
 * Holds client settings filled in by Guice field injection. The named String fields take the
 * values ClientModule binds for each configuration key, with missing keys arriving as empty
 * strings, and the two Boolean fields are converted from those strings.
 */
package com.gm.uaf.client;

import com.gmrz.uaf.protocol.v1.schema.Version;
import com.google.inject.Inject;
import com.google.inject.name.Named;

@SuppressWarnings("javadoc")
public final class Config {
	/**
	 * No name is given, so this default is replaced by whatever Version the injector supplies.
	 */
	@Inject
	public final Version protocolVersion = new Version();

	@Inject
	@Named(ClientConstants.UAF_TEST_FACET_ID)
	public final String facetId = null;

	@Inject
	@Named(ClientConstants.UAF_TEST_ATTESTATION_KEYSTORE)
	public final String attestationKeystorePath = null;

	@Inject
	@Named(ClientConstants.UAF_TEST_ATTESTATION_KEYSTORE_PASSWORD)
	public final String attestationKeystorePassword = null;

	@Inject
	@Named(ClientConstants.UAF_TEST_ATTESTATION_CERT_ALIAS)
	public final String attestationCertAlias = null;

	/**
	 * ClientModule binds this engine as an eager singleton, so every injection receives that same
	 * instance.
	 */
	@Inject
	public UAFClientCryptoEngine uafClientCryptoEngine = null;

	@Inject
	@Named(ClientConstants.UAF_TEST_REG_STORE_TYPE)
	public String regStoreType = null;

	@Inject
	@Named(ClientConstants.UAF_TEST_REG_STORE_FILE_NAME)
	public String regStoreFileName = null;

	@Inject
	@Named(ClientConstants.UAF_TEST_AUTHENTICATOR_METADATA_DIR)
	public String authenticatorSpecDir = null;

	@Inject
	@Named(ClientConstants.UAF_TEST_REORDER_KRD_TAGS)
	public Boolean reOrderKRDTags = null;

	@Inject
	@Named(ClientConstants.UAF_TEST_REORDER_SIGNDATA_TAGS)
	public Boolean reOrderSingdataTags = null;

}
