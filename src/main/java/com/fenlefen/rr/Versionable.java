package com.fenlefen.rr;

/**
 * Any record in the RR that supports versioning
 */
public abstract class Versionable {
	/**
	 * Set once in the constructor and never reassigned.
	 */
	public final String id;
	public Versionable(String id) {
		this.id = id;
	}
}
