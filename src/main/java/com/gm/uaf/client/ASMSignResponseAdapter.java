/*
 * Converts an ASMSignResponse to and from a JSON string that holds a base64 TLV authentication
 * assertion, for use with Gson. serialize writes a signed-data TLV and then a signature TLV, and
 * wraps the pair in an authentication-assertion TLV. deserialize unwraps the outer TLV, reads the
 * same two fields back in that order and rebuilds SignData from the signed-data bytes. Responses
 * missing either field are rejected, and any failure surfaces as a JsonParseException with the
 * TLV-parsing error code.
 */
package com.gm.uaf.client;

import com.gmrz.uaf.common.Constants;
import com.gmrz.uaf.common.TLVTag;
import com.gmrz.uaf.common.TLVType2;
import com.gmrz.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.gmrz.uaf.protocol.v1.schema.ASMSignResponse;
import com.gmrz.uaf.protocol.v1.schema.SignData;
import com.gmrz.util.Convert;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ASMSignResponseAdapter implements
		InstanceCreator<ASMSignResponse>, JsonSerializer<ASMSignResponse>,
		JsonDeserializer<ASMSignResponse> {

	private static final Logger LOG = LogManager.getLogger(ASMSignResponseAdapter.class);

	public ASMSignResponseAdapter() {
	}

	@Override
	public ASMSignResponse createInstance(Type type) {
		return new ASMSignResponse();
	}

	@Override
	public JsonElement serialize(ASMSignResponse src, Type typeofSrc,
			JsonSerializationContext context) {
		try {
			// The stored received bytes are written unchanged, matching what deserialize keeps.
			byte[] signedData = src.getSignData().getReceivedBytes();
			TLVType2 signedDataTag = new TLVType2() {
			};
			signedDataTag.addTLVSegment(
					Constants.UAFV1AssertionTag.TAG_UAFV1_SIGNED_DATA
							.getTagValue(), signedData);
			byte[] signedDataTagBytes = signedDataTag.getTLVBytes();

			TLVType2 signatureTag = new TLVType2() {
			};
			signatureTag.addTLVSegment(
					Constants.UAFV1AssertionTag.TAG_SIGNATURE
							.getTagValue(), src.getSignature());
			byte[] signatureBytes = signatureTag.getTLVBytes();

			// The buffer is sized to exactly the two TLVs, so array() holds only them; signed data
			// must come before the signature because deserialize reads the two by position.
			ByteBuffer buffer = ByteBuffer.allocate(
					signedDataTagBytes.length + signatureBytes.length).order(
					ByteOrder.LITTLE_ENDIAN);
			buffer.put(signedDataTagBytes).put(signatureBytes);

			TLVType2 responseTag = new TLVType2() {
			};
			responseTag.addTLVSegment(
					Constants.UAFV1AssertionTag.TAG_UAFV1_AUTH_ASSERTION
							.getTagValue(), buffer.array());

			// The assertion travels in JSON as one base64 string.
			String encoded = Convert.toBase64(responseTag.getTLVBytes());
			return context.serialize(encoded);
		} catch (Exception ex) {
			LOG.error("Error creating the Authentication TLV data, ", ex);
			throw new JsonParseException(
					UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED.toString(), ex);
		}

	}

	@Override
	public ASMSignResponse deserialize(JsonElement json, Type typeofT,
			JsonDeserializationContext context) throws JsonParseException {
		try {
			String encoded = json.getAsString();
			ByteBuffer buffer = ByteBuffer.wrap(Convert.fromBase64(encoded))
					.order(ByteOrder.LITTLE_ENDIAN);
			// The outer tag's value is not compared; only the bytes it encloses are used, and
			// anything after it in the decoded input is ignored.
			TLVTag responseTag = new TLVTag(TLVTag.readTag(buffer));
			byte[] responseBytes = responseTag.parseByteArray(buffer);

			ByteBuffer resBuffer = ByteBuffer.wrap(responseBytes).order(
					ByteOrder.LITTLE_ENDIAN);

			// The first inner TLV is taken as signed data and the second as the signature,
			// regardless of their tag values; any trailing bytes in the body are not read.
			TLVTag signDataTag = new TLVTag(TLVTag.readTag(resBuffer));
			byte[] signedDataBytes = signDataTag.parseByteArray(resBuffer);

			TLVTag signatureTag = new TLVTag(TLVTag.readTag(resBuffer));
			byte[] signatureBytes = signatureTag.parseByteArray(resBuffer);

			ASMSignResponse retval = new ASMSignResponse();

			// Both fields must be non-empty. These JsonParseExceptions are caught below and
			// replaced by one whose message is the error code and whose cause is the original.
			if (signedDataBytes != null && signedDataBytes.length > 0) {
				if (signatureBytes != null && signatureBytes.length > 0) {
					SignData signData = new SignData();
					signData.setReceivedBytes(signedDataBytes);
					signData.fromTLVBytes(signedDataBytes);
					retval.setSignedData(signData);
					retval.setSignature(signatureBytes);
				} else {
					throw new JsonParseException(
							"Signature data not found in authentication response");
				}
			} else {
				throw new JsonParseException(
						"Signed data not found in authentication response");
			}

			return retval;
		} catch (Exception ex) {
			LOG.error("Error parsing the Authentication TLV data, ", ex);
			throw new JsonParseException(
					UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED.toString(), ex);
		}
	}

}
