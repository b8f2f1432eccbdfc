/*
 * Converts an ASMRegResponse to and from a JSON string that holds a base64 TLV registration
 * assertion, for use with Gson. serialize nests a signature TLV and the attestation certificate
 * TLVs inside an attestation-type TLV, places that block after a KRD TLV, wraps both in a
 * registration-assertion TLV and base64-encodes the result. deserialize walks the same nesting in
 * reverse and rebuilds the KeyRegistrationData, signature and certificate list, rejecting input
 * that has no KRD or no signature. Both methods turn any failure into a JsonParseException
 * carrying the TLV-parsing error code.
 */
package com.gm.uaf.client;

import com.gmrz.uaf.common.Constants;
import com.gmrz.uaf.common.TLVTag;
import com.gmrz.uaf.common.TLVType2;
import com.gmrz.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.gmrz.uaf.protocol.v1.schema.ASMRegResponse;
import com.gmrz.uaf.protocol.v1.schema.KeyRegistrationData;
import com.gmrz.util.Convert;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ASMRegResponseAdapter implements
		InstanceCreator<ASMRegResponse>, JsonSerializer<ASMRegResponse>,
		JsonDeserializer<ASMRegResponse> {

	private static final Logger LOG = LogManager.getLogger(ASMRegResponseAdapter.class);

	public ASMRegResponseAdapter() {
	}

	@Override
	public ASMRegResponse createInstance(Type type) {
		return new ASMRegResponse();
	}

	@Override
	public JsonElement serialize(ASMRegResponse src, Type typeofSrc,
			JsonSerializationContext context) {
		try {
			// The stored received bytes are written unchanged, so the KRD emitted is byte-for-byte
			// what deserialize kept.
			byte[] krdBytes = src.getKRD().getReceivedKRDBytes();

			TLVType2 signTag = new TLVType2() {
			};
			// A missing signature is written as a zero-length signature TLV, so the attestation
			// block always opens with one; deserialize rejects such output as lacking a signature.
			byte[] signatureBytes = (src.getSignature() == null)? new byte[0] : src.getSignature();
			signTag.addTLVSegment(
					Constants.UAFV1AssertionTag.TAG_SIGNATURE
							.getTagValue(), signatureBytes);
			byte[] signBytes = signTag.getTLVBytes();
			
			List<Certificate> certs = src.getAttestationCerts();
			List<TLVType2> certTags = new ArrayList<TLVType2>();
			// A null certificate list gives an attestation block that holds only the signature
			// TLV.
			if(certs != null) {
				for(Certificate cert : certs) {
					TLVType2 certTag = new TLVType2() {
					};
					// A null list entry becomes an empty certificate TLV, and deserialize skips
					// empty certificate TLVs, so such entries are dropped on the way back.
					byte[] encodedCertBytes = (cert == null)? new byte[0] : cert.getEncoded();
							certTag.addTLVSegment(
							Constants.UAFV1AssertionTag.TAG_ATTESTATION_CERT
									.getTagValue(), encodedCertBytes);
							certTags.add(certTag);
				}
			}
			
			int len = 0;
			for(TLVType2 t : certTags) {
				len += t.getTLVBytes().length;
			}
			// The buffer is sized to the exact sum, so array() returns just the TLV bytes with no
			// trailing zeros; for example, a 74-byte signature TLV plus certificate TLVs of 500
			// and 600 bytes gives 1174.
			int attestationLength = signBytes.length + len;

			ByteBuffer attestationBuffer = ByteBuffer.allocate(attestationLength).order(ByteOrder.LITTLE_ENDIAN);
			attestationBuffer.put(signBytes);
			for(TLVType2 t : certTags) {
				byte[] certBytes = t.getTLVBytes();
				attestationBuffer.put(certBytes);
			}
			
			TLVType2 attestationTag = new TLVType2() {
			};
			// The attestation block is tagged with the attestation type's own tag, narrowed to
			// short, and deserialize reads this tag's value to pick the type.
			attestationTag.addTLVSegment((short)src.getAttestationType().getTag(),
					attestationBuffer.array());

			TLVType2 krdTag = new TLVType2() {
			};
			krdTag.addTLVSegment(
					Constants.UAFV1AssertionTag.TAG_UAFV1_KRD.getTagValue(),
					krdBytes);

			// The KRD must come before the attestation block because deserialize takes them by
			// position, first and then second.
			int totalLength = krdTag.getTLVBytes().length
					+ attestationTag.getTLVBytes().length;
			ByteBuffer regAssertionBuf = ByteBuffer.allocate(totalLength)
					.order(ByteOrder.LITTLE_ENDIAN);
			regAssertionBuf.put(krdTag.getTLVBytes()).put(
					attestationTag.getTLVBytes());

			TLVType2 regAssertionTag = new TLVType2() {
			};
			regAssertionTag
					.addTLVSegment(
							Constants.UAFV1AssertionTag.TAG_UAFV1_REG_ASSERTION
									.getTagValue(),
							regAssertionBuf.array());

			// The finished assertion travels in JSON as a single base64 string, not as an object.
			String encoded = Convert.toBase64(regAssertionTag.getTLVBytes());
			return context.serialize(encoded);
		} catch (Exception ex) {
			// Failures here, such as a certificate that cannot be encoded or a response with no
			// KRD, reach the caller as a JsonParseException with the parsing error code.
			LOG.error("Error creating the Registration TLV data, ", ex);
			throw new JsonParseException(
					UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED.toString(), ex);
		}
	}

	@Override
	public ASMRegResponse deserialize(JsonElement json, Type typeofT,
			JsonDeserializationContext context) throws JsonParseException {
		try {
			String encoded = json.getAsString();
			byte[] rawResponse = Convert.fromBase64(encoded);
			ByteBuffer buffer = ByteBuffer.wrap(rawResponse).order(
					ByteOrder.LITTLE_ENDIAN);
			// The outer tag is read, but its value is never compared; only the bytes it encloses
			// are used as the assertion body.
			TLVTag assertionTag = new TLVTag(TLVTag.readTag(buffer));
			byte[] assertionBytes = assertionTag.parseByteArray(buffer);
			ByteBuffer resBuffer = ByteBuffer.wrap(assertionBytes).order(
					ByteOrder.LITTLE_ENDIAN);

			// Fields are taken by position: the first inner TLV is treated as the KRD and the
			// second as the attestation block, whatever their tag values, and any bytes after
			// these two are ignored.
			TLVTag krdTag = new TLVTag(TLVTag.readTag(resBuffer));
			byte[] krdBytes = krdTag.parseByteArray(resBuffer);

			TLVTag attestationTag = new TLVTag(TLVTag.readTag(resBuffer));
			byte[] attestationBytes = attestationTag.parseByteArray(resBuffer);

			// The type comes from the attestation block's tag value, which mirrors how serialize
			// writes it.
			Constants.AttestationType aType = Constants.AttestationType.forValue(attestationTag.getValue());
			
			ByteBuffer attestationBuf = ByteBuffer.wrap(attestationBytes).order(
					ByteOrder.LITTLE_ENDIAN);
			
			// The attestation body must open with the signature TLV; every TLV after it, until the
			// buffer is empty, is read as a certificate.
			TLVTag signTag = new TLVTag(TLVTag.readTag(attestationBuf));
			byte[] signatureBytes = signTag.parseByteArray(attestationBuf);

			List<Certificate> attestationCerts = new ArrayList<Certificate>();
			while(attestationBuf.hasRemaining()) {
				TLVTag certTag = new TLVTag(TLVTag.readTag(attestationBuf));
				byte[] certBytes = certTag.parseByteArray(attestationBuf);
				// Empty certificate TLVs are skipped rather than parsed; a non-empty one must be
				// an X.509 certificate in DER or PEM form, or generateCertificate throws.
				if(certBytes != null && certBytes.length > 0) {
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					Certificate cert = cf.generateCertificate(new ByteArrayInputStream(certBytes));
					attestationCerts.add(cert);
				}
			}
			
			ASMRegResponse asmRegResponse = new ASMRegResponse();
			// The KRD and the signature must both be non-empty. Any JsonParseException thrown here
			// is caught below and replaced by one whose message is the error code and whose cause
			// is the original.
			if (krdBytes != null && krdBytes.length > 0) {
				if (signatureBytes != null && signatureBytes.length > 0) {
					asmRegResponse.setAttestationType(aType);
					KeyRegistrationData krd = new KeyRegistrationData();
					krd.setReceivedKRDBytes(krdBytes);
					krd.parseTLVBytes(krdBytes);
					asmRegResponse.setKRD(krd);
					asmRegResponse.setSignature(signatureBytes);
					asmRegResponse.setAttestationCerts(attestationCerts);
				} else {
					throw new JsonParseException(
							"Signature data not found in registration response");
				}
			} else {
				throw new JsonParseException(
						"Key registration data not found in registration response");
			}

			return asmRegResponse;
		} catch (Exception ex) {
			LOG.error("Error parsing the Registration TLV data, ", ex);
			throw new JsonParseException(
					UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED.toString(), ex);
		}
	}
}
