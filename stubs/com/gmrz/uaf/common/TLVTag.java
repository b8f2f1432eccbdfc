/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.common;

import java.nio.ByteBuffer;

/** One TLV tag read from a little-endian buffer; parseByteArray reads the length and value after it. */
public class TLVTag {
	private final short value;

	public TLVTag(short value) {
		this.value = value;
	}

	public static short readTag(ByteBuffer buffer) {
		return buffer.getShort();
	}

	public byte[] parseByteArray(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.getShort() & 0xFFFF];
		buffer.get(bytes);
		return bytes;
	}

	public short getValue() {
		return value;
	}
}
