/*
 * Sends one registration request through the test client and prints the answer. The escaped
 * request literal is first unescaped and parsed with json-simple to check its shape. The text is
 * then passed to UAFTestClient.process, and the returned JSON is parsed with Gson so its
 * uafResponse field can be printed. Any parse or cast failure ends main with the exception.
 */
package com.gm.uaf.client.test;

import com.gm.uaf.client.UAFTestClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class testjson {
	public static void main(String[] args) throws Exception {
		// Quotes are written as backslash-escaped sequences, so this string is not valid JSON
		// until the next step removes every backslash.
		String uafRequest = "[{\\\"header\\\":{\\\"upv\\\":{\\\"major\\\":1,\\\"minor\\\":0},\\\"op\\\":\\\"Reg\\\",\\\"appID\\\":\\\"https://uaf.sample-bank.example/facets/facets.uaf\\\",\\\"serverData\\\":\\\"2qxD_XtdS250xx9frtjKbFXflFDu2AG4Z4qJDSsM1q4uWmq5ijuYZi7cY4K4XcXvyx75QesJmIz4ck5JtXmKTI2ESqeHDbgORRCW7n40T4SM2TDRInOXdUmmZv6Va2TwboSznve3N_0k0R4dZnQqEkErWUo\\\"},\\\"challenge\\\":\\\"kAsWpk47XRrn8d2n0znfKklYEnefQ0QHTSmjuQk8J6s\\\",\\\"username\\\":\\\"5ca45e53a7720bca5e4c5902001c1e5ef0ff0b7e_00_00\\\",\\\"policy\\\":{\\\"accepted\\\":[[{\\\"aaid\\\":[\\\"4746#F816\\\"]}],[{\\\"aaid\\\":[\\\"001A#2121\\\"]}],[{\\\"aaid\\\":[\\\"0001#8003\\\"]}],[{\\\"aaid\\\":[\\\"0011#0701\\\"]}],[{\\\"aaid\\\":[\\\"0014#0003\\\"]}],[{\\\"aaid\\\":[\\\"53EC#C002\\\"]}],[{\\\"aaid\\\":[\\\"17EF#0AB2\\\"]}],[{\\\"aaid\\\":[\\\"53EC#C102\\\"]}],[{\\\"aaid\\\":[\\\"001B#0001\\\"]}],[{\\\"aaid\\\":[\\\"4e4e#400b\\\"]}],[{\\\"aaid\\\":[\\\"0035#0101\\\"]}],[{\\\"aaid\\\":[\\\"001A#0001\\\"]}],[{\\\"aaid\\\":[\\\"53EC#C101\\\"]}],[{\\\"aaid\\\":[\\\"ABCD#ABCD\\\"]}],[{\\\"aaid\\\":[\\\"004A#2401\\\"]}],[{\\\"aaid\\\":[\\\"5AFE#4800\\\"]}],[{\\\"aaid\\\":[\\\"5AFE#4801\\\"]}],[{\\\"aaid\\\":[\\\"0035#0000\\\"]}],[{\\\"aaid\\\":[\\\"2E84#1789\\\"]}],[{\\\"aaid\\\":[\\\"0058#0000\\\"]}],[{\\\"aaid\\\":[\\\"0058#0001\\\"]}],[{\\\"aaid\\\":[\\\"004F#0811\\\"]}]]}}]";
		// strip the escaping backslashes so the literal becomes plain JSON
		uafRequest = uafRequest.replaceAll("\\\\", ""); 
		String response = null;
		JSONParser jsonParser = new JSONParser();
		// The cast throws if the text is not a JSON array, and get(0) throws if the array is
		// empty.
		JSONArray jsonArray = (JSONArray) jsonParser.parse(uafRequest);
		JSONObject  firstRequest  = (JSONObject) jsonArray.get(0);
		
		UAFTestClient testClient = new UAFTestClient(
				"/Users/tester/work/jmeter-tool/jmeter-5/tools/4.0/apache-jmeter-2.12/uap/client.properties");
		// process receives the unescaped request text, not the parsed object.
		response = testClient
				.process(
						uafRequest,
						"678d13505c32b40bd6da874fc26349316aaa318c_00_01",
						"0");
		System.out.println("old response:" + response);
		
		JsonParser uafParser = new JsonParser();
		// This assumes process returned JSON object text; a null response or any other text throws
		// here.
		JsonObject responseJson = uafParser.parse(response).getAsJsonObject();
		// This returns null when uafResponse is absent. For a string value, toString prints its
		// JSON form with the surrounding quotes.
		JsonPrimitive uafResponse = responseJson.getAsJsonPrimitive("uafResponse");
		System.out.println("1old response:" + uafResponse.toString());
	}

}
