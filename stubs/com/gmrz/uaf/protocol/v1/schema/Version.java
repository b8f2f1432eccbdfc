/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

/** The UAF protocol version, 1.0. */
public class Version {
	private int major = 1;
	private int minor = 0;
}
