/*
 * Keeps the registration records as a JSON list in one file. The file name comes from a system
 * property if set, else from the constructor argument, and the constructor loads the file at once.
 * Loading does nothing for a null or empty name, creates a missing file, and parses a non-empty
 * one into authDataArray. Saving writes the whole array back. Both methods are synchronized on the
 * store instance.
 */
package com.gm.uaf.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.json.simple.parser.ParseException;

public class UAFFileRegistrationStore extends UAFBaseRegistrationStore {

    /**
     * This initializer runs before the constructor body, so a set system property takes precedence
     * over the constructor argument.
     */
    private String regStoreFileName = System.getProperty(ClientConstants.UAF_TEST_REG_STORE_FILE_NAME);

    /**
	 * @param authenticatorStoreFileName
	 * @throws IOException
	 * @throws ParseException
	 * 
	 *             Constructor initializes the store from file and populates data
	 */
	public UAFFileRegistrationStore(String authenticatorStoreFileName)
			throws IOException, ParseException {		
        if (this.regStoreFileName == null) { 
            
            this.regStoreFileName = authenticatorStoreFileName;
        }
		loadAuthenticatorData();
	}

	/**
	 * saveAuthenticatorData
	 * 
	 * @throws IOException
	 * 
	 *             Saves Authenticator array to store file
	 * 
	 */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized void saveAuthenticatorData() throws IOException {

		PrintWriter jsonFileWriter = null;
		try {
			// Opening by name truncates the file, so each save rewrites the whole store from
			// authDataArray.
			jsonFileWriter = new PrintWriter(regStoreFileName, "UTF-8");
			ObjectMapper mapper = new ObjectMapper();	    
			
			jsonFileWriter.write(mapper.writeValueAsString(authDataArray));
		} finally {
			if (null != jsonFileWriter) {
				jsonFileWriter.flush();
				jsonFileWriter.close();
			}
		}

	}

	/**
	 * loadAuthenticatorData
	 * 
	 * @throws IOException
	 * 
	 *             reads the authenticator store file and loads authDataArray
	 * 
	 */
	@Override
	public synchronized void loadAuthenticatorData() throws IOException {

		if (null != regStoreFileName && !regStoreFileName.isEmpty()) {

			InputStreamReader fileReader = null;
			FileInputStream fis =null;
			try {
				
				File file = new File(regStoreFileName);

				if (!file.exists()) {
					file.createNewFile();
				}

				fis = new FileInputStream(file);

				// An empty file, including one just created, leaves authDataArray as it was; the
				// finally block still closes the stream.
				if (file.length() == 0) {
					return;
				}
				
				fileReader = new InputStreamReader(fis, "UTF-8");
				
				ObjectMapper mapper = new ObjectMapper();
				// Jackson reads the file by path and replaces authDataArray with a new list of
				// AuthRecord objects.
				authDataArray = mapper.readValue(file,  TypeFactory.defaultInstance()
					    .constructCollectionType(List.class, AuthRecord.class));
								
			} finally {
				if (fis != null) {
					fis.close();					
					}
					if (fileReader != null) {
					fileReader.close();					
				}
			}

	    }
	}
}
