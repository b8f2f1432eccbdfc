/*
 * Registers Gson instance-creation, serialization and deserialization hooks for
 * java.security.cert.Certificate. Each of the three methods ignores its arguments and returns
 * null, so a certificate read through this adapter comes back as null.
 */
package com.gm.uaf.client;

import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.security.cert.Certificate;

public class ClientCertificateAdapter implements
		InstanceCreator<Certificate>, JsonSerializer<Certificate>,
		JsonDeserializer<Certificate> {

	@Override
	public Certificate createInstance(Type type) {
		return null;
	}

	@Override
	public JsonElement serialize(Certificate src, Type typeofSrc,
			JsonSerializationContext context) {
		return null;
	}

	@Override
	public Certificate deserialize(JsonElement json, Type typeofT,
			JsonDeserializationContext context) throws JsonParseException {
		return null;
	}

}
