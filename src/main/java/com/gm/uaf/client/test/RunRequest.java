package com.gm.uaf.client.test;

import com.gm.uaf.client.UAFTestClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The load-test script's part: hands a UAF request file to a client and prints what it answers.
 * Arguments: config file, request file, user name, isAddUVI.
 */
public class RunRequest {
	public static void main(String[] args) throws Exception {
		UAFTestClient testClient = new UAFTestClient(args[0]);
		String uafRequest = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
		System.out.println(testClient.process(uafRequest, args[2], args[3]));
	}
}
