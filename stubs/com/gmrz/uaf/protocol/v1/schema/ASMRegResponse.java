/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

import com.gmrz.uaf.common.Constants;

import java.security.cert.Certificate;
import java.util.List;

/** The authenticator's answer to a registration: KRD, signature and attestation. */
public class ASMRegResponse {
	private KeyRegistrationData krd;
	private byte[] signature;
	private List<Certificate> attestationCerts;
	private Constants.AttestationType attestationType;

	public KeyRegistrationData getKRD() {
		return krd;
	}

	public void setKRD(KeyRegistrationData krd) {
		this.krd = krd;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public List<Certificate> getAttestationCerts() {
		return attestationCerts;
	}

	public void setAttestationCerts(List<Certificate> attestationCerts) {
		this.attestationCerts = attestationCerts;
	}

	public Constants.AttestationType getAttestationType() {
		return attestationType;
	}

	public void setAttestationType(Constants.AttestationType attestationType) {
		this.attestationType = attestationType;
	}
}
