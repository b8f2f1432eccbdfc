/*
 * Registration store whose load and save are no-ops, so nothing is read from or written to
 * storage.
 */
package com.gm.uaf.client;

import java.io.IOException;

public class UAFNullRegistrationStore extends UAFBaseRegistrationStore {
	
	@Override
	public void saveAuthenticatorData() throws IOException {
	}
	
	@Override
	public void loadAuthenticatorData() throws IOException {
	}
}
