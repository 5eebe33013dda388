/*
 * Classifies XML payloads as WSDL, XML Schema, WADL, DTD or blob, and finds the external resources
 * they reference so the repository can sync them. parse builds a namespace-aware DOM and checks
 * the root element's namespace and local name; text that will not parse is treated as a DTD when
 * it holds a markup declaration but no DOCTYPE. syncExternal then walks DTD system literals, the
 * DOCTYPE system id, WSDL imports and schema import, include and redefine locations, passing each
 * to the repository's sync.
 */
package com.fenlefen.rr;

import com.fenlefen.mime.ContentType;
import com.fenlefen.rr.util.IPayloadParser;
import com.fenlefen.rr.util.RRUtils;
import com.fenlefen.rr.util.TypeInfo;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLPayloadParser implements IPayloadParser<Document> {

	private ResourceRepository rr;

	public XMLPayloadParser(ResourceRepository rr) {
		this.rr =rr;
	}

	public TypeInfo<Document> parse(URI location,byte[] data,String encoding,ContentType ct) throws Throwable {

		TypeInfo<Document> ti = new TypeInfo<Document>();
		ti.type = Payload.Type.blob;
		ti.encoding = encoding;
		// buildDoc swallows parse errors and leaves doc null, which routes the payload to the DTD
		// check below.
		buildDoc(ti,data,ct);
		if (ti.doc != null) {
			Element el = ti.doc.getDocumentElement();
			Trace.debug("Root element: {" + el.getNamespaceURI() +"}"+el.getLocalName());
			if (el.getLocalName().equals("definitions") && "http://schemas.xmlsoap.org/wsdl/".equals(el.getNamespaceURI()))
				ti.type = Payload.Type.wsdl;
			else if (el.getLocalName().equals("schema") && "http://www.w3.org/2001/XMLSchema".equals(el.getNamespaceURI()))
				ti.type = Payload.Type.schema;
			else if (el.getLocalName().equals("application") && "http://wadl.dev.java.net/2009/02".equals(el.getNamespaceURI()))
				ti.type  = Payload.Type.wadl;
		}
		else {
			// With no encoding the platform default charset decodes; a DTD has no root element, so
			// it is recognised by holding a "<!" declaration such as <!ENTITY without any
			// <!DOCTYPE.
			String doc = (ti.encoding == null) ? new String(data) : new String(data,ti.encoding);
			if (!doc.contains("<!DOCTYPE") && doc.contains("<!"))
				ti.type = Payload.Type.dtd;
		}
		Trace.debug("Recognized type as " +ti.type.toString());
		return ti;
	}

	public Document parse(URI location,byte[] data,String encoding) throws Throwable{
		TypeInfo<Document> ti = parse(location,data,encoding,null);
		return (!ti.type.equals(Payload.Type.blob)) ? ti.doc : null;
	}

	public void syncExternal(Payload p,URI loc, Set<URIMap> newMaps,List<URIMap> visited,Properties conndets) throws Throwable {

		Trace.verbose(p.getString());
		// DTD text is not a well-formed document, so it is scanned as text, and every system
		// literal found is synced as another DTD.
		if (p.type == Payload.Type.dtd) {
			List<String> externals = findSys(p.getString());
			for(String s : externals)
				rr.sync(loc,RRUtils.toURI(s), Payload.Type.dtd, newMaps, visited,conndets);
		}
		else {
			Document doc = toDocument(p.data,p.encoding);
			DocumentType dt = doc.getDoctype();
			if (dt != null) {
				String sysID = dt.getSystemId();
				if (sysID != null)
					rr.sync(loc,RRUtils.toURI(sysID),Payload.Type.dtd, newMaps, visited,conndets);
			}

			// WSDL imports pass no expected type, since they may point at WSDL or schema
			// documents, while schema references are synced as schema.
			for(URI refloc : getWSDLOrSchemaImports(doc))
				rr.sync(loc,refloc, null, newMaps, visited,conndets);

			for(URI refloc : getSchemaRefs(doc))
				rr.sync(loc,refloc, Payload.Type.schema, newMaps, visited,conndets);
		}
	}

	/**
	 * First parses with the declared encoding; if that fails and the content type's subtype is
	 * xml, retries with no encoding so the parser detects it from the bytes. A second failure is
	 * ignored and leaves doc null.
	 */
	private void buildDoc(TypeInfo<Document> ti,byte[] data,ContentType ct) {
		try {
			ti.doc = toDocument(data,ti.encoding);
			ti.doc.getInputEncoding();

		}catch(Throwable t) {
			if (ct != null && ct.getSubType().equals("xml")) {
				ti.encoding = null;
				try {
					ti.doc = toDocument(data,ti.encoding);
					ti.doc.getInputEncoding();
				}catch(Throwable tx) {
				}
			}
		}
	}

    public static Document toDocument(byte[] bytes,String encoding) {
    	try {
        		return parse(new ByteArrayInputStream(bytes),encoding);
    	    }
    	    catch (Throwable t) {
    	      // Every failure, checked or not, surfaces as an unchecked RuntimeException wrapping
    	      // the cause.
    	      throw new RuntimeException(t);
    	    }
    }

    private static Document parse(InputStream is, String encoding)
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for getNamespaceURI, getLocalName and
        // getElementsByTagNameNS used by the type checks and reference lookups.
        factory.setNamespaceAware(true);
        factory.setValidating(false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // external entities and DTDs are never fetched; they resolve to empty content
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new ByteArrayInputStream(new byte[0]));
            }
        });
        InputSource isrc = new InputSource();
        isrc.setByteStream(is);
        // A null encoding lets the parser detect the charset from a byte-order mark or the XML
        // declaration.
        isrc.setEncoding(encoding);
        return builder.parse(isrc);
    }

    private List<String> findSys(String dtd) {
    	List<String> sysliterals = new ArrayList<String>();
    	int i = 0;
    	final String ek = "<!ENTITY";
    	// Visits each <!ENTITY occurrence, searching from one past the last hit, and cuts the
    	// declaration up to its closing '>'.
    	for(i = dtd.indexOf(ek, i); i > -1; i = dtd.indexOf(ek, i+1)) {
    		String e = dtd.substring(i, dtd.indexOf('>', i));
    		String external = parseExternal(e);
    		if (external != null)
    			sysliterals.add(external);
    	}
    	return sysliterals;
    }

    private String parseExternal(String entityDef) {
    	boolean publicExternal = false;
    	// PUBLIC is looked for first because a public external id carries a public literal before
    	// the system literal; a declaration with neither keyword yields null and is skipped.
    	int i = entityDef.indexOf("PUBLIC");
    	if (i == -1)
    		i = entityDef.indexOf("SYSTEM");
    	else
    		publicExternal = true;

    	if (i > -1) {
    		// the public literal is quoted and may hold spaces
    		String rest = entityDef.substring(i + 6).trim();
    		// For PUBLIC "-//X" "b.dtd" the rest is "-//X" "b.dtd"; the public literal runs to the
    		// next matching quote, and the first token after it, "b.dtd", becomes b.dtd once
    		// stripped. For SYSTEM "a.dtd" the first token is taken directly.
    		String pubLiteral = (publicExternal) ? rest.substring(0, rest.indexOf(rest.charAt(0), 1) + 1) : "[not set]";
    		StringTokenizer st = new StringTokenizer(rest.substring(publicExternal ? pubLiteral.length() : 0)," \n\r\t");
    		String sysLiteral = st.nextToken();
    		Trace.debug("Found PUBLIC : " +pubLiteral +" SYSID: " +sysLiteral);
    		// strip the surrounding quotes
    		return sysLiteral.substring(1,sysLiteral.length()-1);
    	}

    	return null;
    }

    private Collection<URI> getWSDLOrSchemaImports(Document doc) {
    	List<URI> locs = new ArrayList<URI>();
    	locs.addAll(getAll(doc,"http://schemas.xmlsoap.org/wsdl/","import","location"));
    	return locs;
    }

    /**
     * Collects schemaLocation values of xs:import, then xs:include, then xs:redefine, keeping that
     * order.
     */
    public static Collection<URI> getSchemaRefs(Document doc) {
    	List<URI> locs = new ArrayList<URI>();
    	locs.addAll(getAll(doc,"http://www.w3.org/2001/XMLSchema","import","schemaLocation"));
    	locs.addAll(getAll(doc,"http://www.w3.org/2001/XMLSchema","include","schemaLocation"));
    	locs.addAll(getAll(doc,"http://www.w3.org/2001/XMLSchema","redefine","schemaLocation"));
    	return locs;
    }

    private static Collection<URI> getAll(Document doc,String ns,String localName,String attr) {
    	List<URI> locs = new ArrayList<URI>();
        // Searches all descendants of the root element in document order; getAttribute returns an
        // empty string for a missing attribute, so elements without a location are skipped.
        NodeList l = doc.getDocumentElement().getElementsByTagNameNS(ns,localName);
        for (int i = 0; i < l.getLength(); i++) {
	        Element e = (Element) l.item(i);
	        String loc = e.getAttribute(attr);
	        if (loc.length() > 0) {
	        	URI uri = RRUtils.toURI(loc);
	        	locs.add(uri);
	        }
        }

        return locs;
    }

}
