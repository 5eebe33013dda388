package com.fenlefen.rr;

import com.fenlefen.common.DataURI;
import com.fenlefen.common.base64.Decoder;

import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.Charset;

public class RemoteResource {
	public final URI loc;
	public final byte[] data;
	public final String contentType;
	
	/**
	 * public constructor for RemoteResource. If data represents Data URI, 
	 * stores the decoded data as the resource data. 
	 * @param location Location of the resource.
	 * @param byteData Data content for resource. If contents is data URI,
	 * 		  the decoded data is stored instead.
	 * @param type Mime type of the content data.
	 */
	public RemoteResource(URI location, byte[] byteData, String type) {
		this.loc = location;
		byte[] resourceData = byteData;
		int DATA_PREFIX_LENGTH = 5;
		// Only data longer than the five-byte prefix is checked, so the bare text "data:" stays
		// raw.
		if ((null != resourceData) && (resourceData.length > DATA_PREFIX_LENGTH)) {
			String dataPrefix = new String(resourceData, 0, DATA_PREFIX_LENGTH, 
					Charset.forName("UTF-8"));
			// Matched case-insensitively, so "DATA:" is decoded as well.
			if (dataPrefix.equalsIgnoreCase("data:")) {
			    try {
                    DataURI dataUri = new DataURI(new String(resourceData, Charset.forName("UTF-8")));
                    resourceData = Decoder.decode(dataUri.getEncodedData());
                    // The data URI's own MIME type replaces the type given by the caller.
                    type = dataUri.getMimeType();
			    } catch (MalformedURLException me) {
			        // a malformed data URI leaves the resource without data
			        resourceData = null;
			    }
			}
		}
		this.data = resourceData;
		this.contentType = type;
	}
}
