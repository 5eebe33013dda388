/*
 * Builds SHA-1 based, Base32-encoded identifiers for blobs, URI maps, version records and resource
 * lists. Each public method turns its inputs into bytes and passes them to digest, which works on
 * one MessageDigest shared by the whole instance.
 */
package com.fenlefen.rr;

import com.fenlefen.trace.Trace;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.codec.binary.Base32;

public class Hasher {
	MessageDigest md;
	Base32 b32;
	
	public Hasher() {
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Couldn't initialize Message Digest", e);
		}
		b32 = new Base32();
	}
	
	/**
	 * Computes hash id for given bytes. To create the id, this method will
	 * concatenate byte arrays together in the order they were provided.
	 */
	private String digest(byte[]... bytes) {
		// The digest is reset first because the same MessageDigest is reused on every call.
		md.reset();
		int i = 0;
		for (i = 0; i < bytes.length-1; i++)
			md.update(bytes[i]);
		// All arrays but the last are fed with update, and the last goes into digest, so the hash
		// covers their concatenation. A 20-byte SHA-1 result becomes 32 Base32 characters.
		byte[] hash = md.digest(bytes[i]);
		return b32.encodeToString(hash);
	}
	
	public String hashBlob(byte[] bytes) {
		return digest(bytes);
	}
	
	public String hashURIMap(String uri, String blobID) {
		// For example, uri "a" and blobID "b" hash the bytes of "a b", taken in the platform
		// default charset.
		return digest((uri+" "+blobID).getBytes());
	}
	
	public String hashVersionInfo(String timestamp, String creator, String comment, String versionableID) {
		return digest((timestamp+" "+creator+" "+comment+" "+versionableID).getBytes());
	}
	
	public String hashResourceList(List<?> objs) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < objs.size(); i++) {		
			Object o = objs.get(i);
			// URIMaps add their id and other objects add their toString, joined by single spaces,
			// so a map with id X followed by "v2" hashes "X v2".
			sb.append(o instanceof URIMap ? ((URIMap)o).id : o.toString());
			if (i < objs.size()-1) sb.append(' ');	
		}
		Trace.debug("Hashing: '"+sb.toString()+"'");
		return digest(sb.toString().getBytes());
	}
}
