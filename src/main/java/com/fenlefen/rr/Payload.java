/*
 * Holds stored content together with its fingerprint, detected format type and charset, and
 * decodes it back to text on request.
 */
package com.fenlefen.rr;

import java.io.UnsupportedEncodingException;

/**
 * This in-memory representation is paired with a resource within the ResourceRepository
 */
public class Payload {

	/**
	 * Each type carries a weight that does not follow declaration order. For example, graphql has
	 * weight 8 but is declared after dtd, which has 12, and blob has the highest weight, 14.
	 */
	public static enum Type {
		swagger12ResourceListing(1), swagger20(2), swagger12(3), swagger11(4), 
		swagger11ex(5), swagger10(6), oas30(7), schema(10), wsdl(11), dtd(12), wadl(13),
		graphql(8),
		// catch-all for content of unrecognized format
		blob(14);
		
		private Integer weight;
		
		Type(Integer weight) {
			this.weight = weight;
		}

		Integer getWeight() {
			return this.weight;
		}		
	}
	public final String fingerprint;
	public final Type type;
	public final byte[] data;
	public final String encoding;
	
	public Payload(String fp, Type type, String encoding, byte[] byteArray) {
		this.fingerprint = fp;
		this.type = type;
		this.data = byteArray;
		this.encoding = encoding;
	}
	
	public String getString() {
		try {
			// A null encoding decodes with the platform default charset. An unknown encoding
			// becomes a RuntimeException.
			return encoding == null ? new String(data) : new String(data, encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unknown encoding: "+encoding);
		}
	}
	
}
