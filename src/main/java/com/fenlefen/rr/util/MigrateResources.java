/*
 * Imports web service WSDLs and schema validation schemas from an entity store into the resource
 * repository, acting as the repository's content retriever. For each item it fills current with
 * document bytes keyed by location and sets shk to the source entity's shorthand key. It then
 * calls syncResource, which fetches through getResource and so only sees documents held in
 * current. The resulting versionables are committed with commit information naming shk. current
 * and shk hold state for one item at a time, so both must be set before syncResource and are
 * overwritten by the next item.
 */
package com.fenlefen.rr.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.rr.IContentRetriever;
import com.fenlefen.rr.RemoteResource;
import com.fenlefen.rr.ResourceRepository;
import com.fenlefen.rr.ResourceResult;
import com.fenlefen.rr.VersionInfo;
import com.fenlefen.rr.XMLPayloadParser;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MigrateResources implements IContentRetriever {
    /**
     * Maps each location to normalized document bytes for the item being migrated; it is cleared
     * at the start of each item.
     */
    private Map<String,byte[]> current = new HashMap<String,byte[]>();
    private EntityStore src;
    private ShorthandKeyFinder shkf;
    private ResourceRepository rr;
    private String shk;
    private MigrateCommitHandler mch;

    /**
     * Reads shk at call time, so each commit's comment names the item being processed in the
     * enclosing loop.
     */
    class MigrateCommitHandler extends DefaultCommitHandler {
        @Override
        public VersionInfo getCommitInfo() {
            return new VersionInfo("admin", "Created from import of: "+shk, "",
                                   System.currentTimeMillis());
        }
    }

    public MigrateResources(EntityStore src, ResourceRepository rr) {
        // Registers this object as the content retriever, so the repository fetches content
        // through getResource and checkRetrievable.
        rr.setContentRetriever(this);
        this.mch = new MigrateCommitHandler();
        this.rr = rr;
        this.src = src;
        this.shkf = new ShorthandKeyFinder(src);
    }

    public void migrate() {
        try {
            for (Entity wse : getWebServices()) {
                current.clear();
                Entity primWSDL = src.getEntity(wse.getReferenceValue("primaryWSDL"));
                String primLoc = primWSDL.getStringValue("uri");
                shk = shk(primWSDL);
                for (Entity wsdl : shkf.getEntities(wse.getPK(), "[WSDL]")) {
                    String loc = wsdl.getStringValue("uri");
                    // WSDL bytes also pass through normalizeSchemaLocations, so XML Schema imports
                    // inside them are rewritten the same way as in schemas.
                    byte[] data = normalizeSchemaLocations(wsdl.getBinaryValue("wsdl"));
                    current.put(loc, data);
                }
                recordSchemas(wse.getPK());
                ResourceResult res = rr.syncResource(primLoc);
                // Commits only when the sync reported versionables; the migrate handler never
                // returns null commit info, so getNewVersions gives each one a version.
                if (res.versionables != null) {
                    rr.commit(mch.getNewVersions(res.versionables));
                }
            }
        } catch (Throwable ese) {
            // Any failure ends the whole run: it is logged and rethrown unchecked, leaving later
            // web services unprocessed.
            Trace.error(ese);
            throw new RuntimeException(ese);
        }
    }


    private String shk(Entity entity) {
        return PortableESPK.toPortableKey(src, entity.getPK()).toShorthandString();
    }


    public void migrateSchemas() {
        try {
            for (Entity svf : getSchemaValidationFilters()) {
                current.clear();
                Entity primSchema = src.getEntity(svf.getReferenceValue("URL"));
                String primLoc = primSchema.getStringValue("URL");
                shk = shk(primSchema);
                Trace.info("Considering: "+shk);
                // A failure for a single filter is logged, and the loop moves on to the next
                // filter.
                try {
                    // Schemas are collected from the container holding the primary schema, so
                    // sibling schemas in that container can be fetched during the sync.
                    recordSchemas(primSchema.getParentPK());
                    ResourceResult res = rr.syncResource(primLoc);
                    if (res.versionables != null) {
                        rr.commit(mch.getNewVersions(res.versionables));
                    }
                } catch (Throwable ese) {
                    Trace.error(ese);
                }
            }
        } catch (EntityStoreException ese) {
            throw new RuntimeException(ese);
        }
    }

    private void recordSchemas(ESPK containerPK) throws EntityStoreException, TransformerException {
        for (Entity schema : shkf.getEntities(containerPK, "[Schema]")) {
            String loc = schema.getStringValue("URL");
            Trace.indentEnter();
            Trace.info("Recording: "+loc);
            Trace.indentLeave();
            // contents is encoded as UTF-8 to match the charset that normalizeSchemaLocations
            // parses with.
            byte[] data = normalizeSchemaLocations(schema.getStringValue("contents").getBytes(StandardCharsets.UTF_8));
            if (Trace.isDebugEnabled()) Trace.debug("Recording location: "+loc);
            current.put(loc, data);
        }
    }

    private List<Entity> getWebServices() throws EntityStoreException {
        return shkf.getEntities("/[WebServiceRepository]name=Web Service Repository/[WebServiceGroup]**/[WebService]");
    }

    /**
     * Merges filters from circuits nested at any depth under circuit containers with filters from
     * top-level circuits.
     */
    private Collection<Entity> getSchemaValidationFilters() throws EntityStoreException {
        Set<Entity> entities = new HashSet<Entity>();
        entities.addAll(shkf.getEntities("/[CircuitContainer]**/[FilterCircuit]/[SchemaValidationFilter]"));
        entities.addAll(shkf.getEntities("/[FilterCircuit]/[SchemaValidationFilter]"));
        return entities;
    }


    /**
     * Returns primary WSDL locations sorted and without duplicates, as a TreeSet keeps them.
     */
    public Set<String> getPrimaryWSDLs() throws EntityStoreException {
        Set<String> ws = new TreeSet<String>();
        for (Entity e : getWebServices()) {
            Entity primWSDL = src.getEntity(e.getReferenceValue("primaryWSDL"));
            ws.add(primWSDL.getStringValue("uri"));
        }
        return ws;
    }

    /**
     * Parses the bytes as UTF-8, finds every XML Schema import element below the root, sets its
     * schemaLocation to its namespace value, then reserializes with indentation. Since resolve
     * returns locations unchanged, each import is then fetched by looking up its namespace string
     * in current.
     */
    private byte[] normalizeSchemaLocations(byte[] data) throws TransformerException {
        Document doc = XMLPayloadParser.toDocument(data,"UTF-8");
        NodeList l = doc.getDocumentElement().getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "import");
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element)l.item(i);
            String ns = e.getAttribute("namespace");
            e.setAttribute("schemaLocation", ns);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(bos));
        return bos.toByteArray();
    }



    /**
     * An unrecognized URI gives a RemoteResource with null data rather than an error;
     * checkRetrievable is the check that rejects such a URI.
     */
    @Override
    public RemoteResource getResource(URI context, URI uri, Properties connectionDetails) {
        return new RemoteResource(uri, current.get(uri.toString()), null);
    }

    @Override
    public void checkRetrievable(URI uri) throws IllegalArgumentException {
        if (!current.containsKey(uri.toString()))
            throw new IllegalArgumentException("Unrecognized URI in src store: "+uri);
    }

    /**
     * Returns loc as given and ignores context, so relative references are not resolved against
     * their parent.
     */
    @Override
    public URI resolve(URI context, URI loc) { return loc; }

}
