/*
 * Lets Gson treat ServerData as a bare JSON string: serialize writes the encoded server data
 * string, and deserialize wraps the incoming string in a new ServerData, so the value round-trips
 * without being decoded here.
 */
package com.gm.uaf.client;

import com.gmrz.uaf.protocol.v1.schema.ServerData;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ClientServerDataAdapter implements
		InstanceCreator<ServerData>, JsonSerializer<ServerData>,
		JsonDeserializer<ServerData> {

	@Override
	public ServerData deserialize(JsonElement json, Type typeofT,
			JsonDeserializationContext context) throws JsonParseException {
		// getAsString throws if the element is a JSON object, so ServerData has to arrive as a
		// string value.
		return new ServerData().withEncodedServerData(json.getAsString());
	}

	@Override
	public JsonElement serialize(ServerData src, Type typeofSrc,
			JsonSerializationContext context) {
		return context.serialize(src.getEncodedServerData());
	}

	@Override
	public ServerData createInstance(Type type) {
		return new ServerData();
	}

}
