/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

public class FacetID {
	private String id;

	public FacetID withId(String id) {
		this.id = id;
		return this;
	}

	public String getId() {
		return id;
	}
}
