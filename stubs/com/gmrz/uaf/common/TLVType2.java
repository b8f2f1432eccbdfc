/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Builds a run of TLV segments: a 2-byte tag, a 2-byte length, then the value, little-endian. */
public abstract class TLVType2 {
	private final ByteArrayOutputStream tlvBytes = new ByteArrayOutputStream();

	public void addTLVSegment(short tag, byte[] value) {
		byte[] head = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort(tag)
				.putShort((short) value.length).array();
		tlvBytes.write(head, 0, head.length);
		tlvBytes.write(value, 0, value.length);
	}

	public byte[] getTLVBytes() {
		return tlvBytes.toByteArray();
	}
}
