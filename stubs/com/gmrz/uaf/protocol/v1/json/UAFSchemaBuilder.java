/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.json;

import com.gmrz.uaf.protocol.v1.schema.AAID;
import com.gmrz.uaf.protocol.v1.schema.KeyID;
import com.gmrz.util.Convert;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/** Gson for the UAF JSON messages; AAID and KeyID travel as strings. */
public class UAFSchemaBuilder {
	public static GsonBuilder getBuilder() {
		return new GsonBuilder().disableHtmlEscaping().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
				.registerTypeAdapter(AAID.class, new TypeAdapter<AAID>() {
					public void write(JsonWriter out, AAID aaid) throws IOException {
						out.value(aaid.format());
					}

					public AAID read(JsonReader in) throws IOException {
						return AAID.parse(in.nextString());
					}
				}.nullSafe())
				.registerTypeAdapter(KeyID.class, new TypeAdapter<KeyID>() {
					public void write(JsonWriter out, KeyID keyID) throws IOException {
						out.value(keyID.toString());
					}

					public KeyID read(JsonReader in) throws IOException {
						return new KeyID().withId(Convert.fromBase64(in.nextString()));
					}
				}.nullSafe());
	}
}
