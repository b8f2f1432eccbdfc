/*
 * Creates the Gson instance the client uses for UAF JSON. It starts from the builder returned by
 * UAFSchemaBuilder and registers client-side adapters for ASM registration and sign responses,
 * server data and certificates.
 */
package com.gm.uaf.client;

import com.gmrz.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.gmrz.uaf.protocol.v1.processor.exception.InvalidUAFMessageException;
import com.gmrz.uaf.protocol.v1.schema.ASMRegResponse;
import com.gmrz.uaf.protocol.v1.schema.ASMSignResponse;
import com.gmrz.uaf.protocol.v1.schema.ServerData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.cert.Certificate;

/** Builds an UAF appropriate Gson object for json parsing. */
public class UAFClientSchemaBuilder
{
    public static Gson getTestClientGson() throws InvalidUAFMessageException {
        GsonBuilder schemaBuilder = UAFSchemaBuilder.getBuilder();
        
        schemaBuilder.registerTypeAdapter(
            ASMRegResponse.class,
            new ASMRegResponseAdapter())
            .registerTypeAdapter(
            ASMSignResponse.class,
            new ASMSignResponseAdapter());
        
        // Server data and certificates get client-specific adapters, so their JSON form follows
        // the client's adapters rather than the base builder's handling.
        schemaBuilder.registerTypeAdapter(ServerData.class,new ClientServerDataAdapter());
        schemaBuilder.registerTypeAdapter(Certificate.class, new ClientCertificateAdapter());
        
        return schemaBuilder.create();
    }
}
