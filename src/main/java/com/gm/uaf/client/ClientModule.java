/*
 * Builds the Guice bindings for the test client from a properties file. setClientConfiguration
 * must run first: it merges the file's entries into the module's properties and records which keys
 * to bind. configure then binds each recorded key as a named String, binds the crypto service
 * chosen from the properties, and makes the crypto engine an eager singleton.
 */
package com.gm.uaf.client;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class ClientModule extends AbstractModule {
	private Properties moduleProperties = new Properties();
	protected List<String> listClientConfigurations = new ArrayList<String>();

	public void setClientConfiguration(
			String clientConfigFile) {
		Properties ptemp = new Properties();
		// Try-with-resources closes the stream. Entries from a later file overwrite same-named
		// entries that were merged earlier.
		try (FileInputStream in = new FileInputStream(clientConfigFile)) {
			ptemp.load(in);
			this.moduleProperties.putAll(ptemp);
		} catch (Exception e) {
			// Any load failure, including a missing file, becomes an unchecked exception whose
			// message names the path.
			throw new RuntimeException("Error loading client configuration file : " + clientConfigFile);
		}
		listClientConfigurations
				.addAll(ClientModule.getAllConfigurations());
	}

	protected void configure() {
		bindConfigurations();
		bind(UAFClientCryptoService.class)
				.annotatedWith(Names.named(ClientConstants.UAF_TEST_CRYPTO_SERVICE))
				.toInstance(getCryptoService());
		// Because the engine is eager, it is built when the injector is created, so a failure in
		// its construction shows up at that point.
		bind(UAFClientCryptoEngine.class).asEagerSingleton();
	}

	public void bindConfigurations() {
		for (String config : listClientConfigurations) {
			String value = moduleProperties
					.getProperty(config);
			// Missing or empty values are bound to the empty string, so each named String in
			// Config still resolves instead of failing injection.
			if (null != value && !value.isEmpty())
				bind(String.class).annotatedWith(Names.named(config)).toInstance(
						value);
			else
				bind(String.class).annotatedWith(Names.named(config)).toInstance(
						"");
		}
	}

	private UAFClientCryptoService getCryptoService() {
		UAFClientCryptoService uafClientCryptoService = new DefaultUAFClientCryptoService();
		String clientCryptoServiceClassName = moduleProperties
				.getProperty(ClientConstants.UAF_TEST_CRYPTO_SERVICE_CLASS_NAME);
		// The name is checked after trimming but passed to Class.forName untrimmed. On any
		// failure, such as an unknown class, a class that does not implement
		// UAFClientCryptoService or one with no public no-argument constructor, the default
		// instance is kept.
		if (null != clientCryptoServiceClassName
				&& !clientCryptoServiceClassName.trim().isEmpty()) {
			try {
				uafClientCryptoService = (UAFClientCryptoService) Class
						.forName(clientCryptoServiceClassName).getConstructor()
						.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				System.out
						.println("Failed to load default custom crypto class - "
								+ clientCryptoServiceClassName);
			}
		}
		return uafClientCryptoService;
	}

	public static Collection<? extends String> getAllConfigurations() {
		return Arrays.asList(ClientConstants.UAF_TEST_FACET_ID,
				ClientConstants.UAF_TEST_ATTESTATION_KEYSTORE,
				ClientConstants.UAF_TEST_ATTESTATION_KEYSTORE_PASSWORD,
				ClientConstants.UAF_TEST_ATTESTATION_CERT_ALIAS,
				ClientConstants.UAF_TEST_REG_STORE_TYPE,
				ClientConstants.UAF_TEST_REG_STORE_FILE_NAME,
				ClientConstants.UAF_TEST_AUTHENTICATOR_METADATA_DIR,
				ClientConstants.UAF_TEST_REORDER_KRD_TAGS,
				ClientConstants.UAF_TEST_REORDER_SIGNDATA_TAGS
				);
	}
}
