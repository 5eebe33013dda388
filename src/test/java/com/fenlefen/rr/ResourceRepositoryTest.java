/*
 * Exercises ResourceRepository end to end on files in the temporary folder, a jar built with
 * ZipOutputStream, and local HttpServer instances. A sync follows references and stages a resource
 * set plus one URIMap per new location. Commit turns staged items into tagged revisions, after
 * which read, lock, renounce, rollback and reset are checked. Several tests rebuild a repository
 * over the same store with open(store) to confirm that a change reached the store. Tests that
 * commit more than once go through syncAndCommit, whose pause keeps tag timestamps ordered.
 */
package com.fenlefen.rr;

import static org.junit.jupiter.api.Assertions.*;

import com.fenlefen.rr.es.Resources;
import com.fenlefen.rr.util.AutoCommitHandler;
import com.fenlefen.rr.util.DefaultCommitHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class ResourceRepositoryTest extends RepoTestBase {

    /**
     * The import location is relative, so it resolves beside the WSDL. For example, "a.xsd"
     * written next to svc.wsdl.
     */
    private String wsdlImporting(String location) {
        return "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' targetNamespace='urn:svc'>"
                + "<import namespace='urn:a' location='" + location + "'/></definitions>";
    }

    private Payload primaryPayload(ResourceResult r) {
        // The primary map of the set is the root location that was synced.
        return rr.getResource(rr.getURIMapForID(r.resourceSet.getPrimaryURIMapID()));
    }

    @Test
    void syncFollowsWsdlAndSchemaReferences() throws Exception {
        // svc.wsdl imports a.xsd, which includes b.xsd, so the sync must follow two hops to reach
        // all three locations.
        String b = write("b.xsd", schema("urn:a", "<xs:element name='b' type='xs:string'/>"));
        String a = write("a.xsd", schema("urn:a", "<xs:include schemaLocation='b.xsd'/>"));
        String w = write("svc.wsdl", wsdlImporting("a.xsd"));

        ResourceResult r = rr.syncResource(w);
        assertEquals(Payload.Type.wsdl, r.primaryResourceType);
        assertEquals(w, r.primaryLocation);
        assertEquals(Set.of(w, a, b), Set.copyOf(locations(r.resourceSet)));
        assertEquals(4, r.versionables.size()); // the set and its three new maps

        rr.commit(new AutoCommitHandler().getNewVersions(r.versionables));
        // After the commit, syncing unchanged files returns null versionables rather than an empty
        // map.
        assertNull(rr.syncResource(w).versionables, "unchanged, tagged content has no changes");
    }

    @Test
    void syncResolvesReferencesInsideAJar() throws Exception {
        Path jar = dir.resolve("defs.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("a.xsd"));
            zip.write(schema("urn:a", "<xs:include schemaLocation='b.xsd'/>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("b.xsd"));
            zip.write(schema("urn:a", "").getBytes(StandardCharsets.UTF_8));
        }
        // The jar:...!/ base addresses entries inside the archive. b.xsd, included by a.xsd, is
        // therefore resolved to base + "b.xsd".
        String base = "jar:" + jar.toUri() + "!/";
        assertEquals(Set.of(base + "a.xsd", base + "b.xsd"), Set.copyOf(locations(rr.syncResource(base + "a.xsd").resourceSet)));
    }

    @Test
    void syncFollowsDoctypeAndExternalParameterEntities() throws Exception {
        // The DOCTYPE names XMLSchema.dtd. That DTD declares and uses %xs-datatypes; to reach
        // datatypes.dtd, and only declares %more for more.dtd. All four locations are still
        // expected in the set, with the DTD as map 1 and classified as dtd.
        String types = write("datatypes.dtd", "<!ELEMENT xs:simpleType ANY>");
        String more = write("more.dtd", "<!ELEMENT xs:any ANY>");
        String dtd = write("XMLSchema.dtd", "<!ENTITY % xs-datatypes PUBLIC '-//W3C//ENTITIES Datatypes//EN' 'datatypes.dtd' >\n"
                + "%xs-datatypes;\n<!ENTITY % more SYSTEM \"more.dtd\">\n<!ELEMENT xs:schema ANY>");
        String xsd = write("XMLSchema.xsd", "<?xml version='1.0'?>\n<!DOCTYPE xs:schema PUBLIC '-//W3C//DTD XMLSCHEMA 200102//EN' 'XMLSchema.dtd'>\n"
                + schema("urn:s", ""));

        ResourceResult r = rr.syncResource(xsd);
        assertEquals(Payload.Type.schema, r.primaryResourceType);
        assertEquals(Set.of(xsd, dtd, types, more), Set.copyOf(locations(r.resourceSet)));
        URIMap dtdMap = rr.getURIMapForID(r.resourceSet.urimapIDs.get(1));
        assertEquals(Payload.Type.dtd, rr.getResource(dtdMap).type);
    }

    @Test
    void syncRefusesWhatItCannotTrack() throws Exception {
        // A relative location, an empty file and a missing file are each refused, and none of them
        // leaves anything staged.
        assertThrows(IllegalArgumentException.class, () -> rr.syncResource("relative/svc.wsdl"));
        String empty = write("empty.xsd", "");
        RuntimeException e = assertThrows(RuntimeException.class, () -> rr.syncResource(empty));
        assertTrue(e.getMessage().contains("Zero-length"), e.getMessage());
        assertThrows(RuntimeException.class, () -> rr.syncResource(dir.resolve("missing.xsd").toUri().toString()));
        assertTrue(rr.getStagedResources().isEmpty());
    }

    @Test
    void syncWithCredentials() throws Exception {
        String xml = schema("urn:h", "<xs:element name='caf\u00e9' type='xs:string'/>");
        // The handler answers 401 with no body (length -1) unless the Authorization header equals
        // this Basic value. The body is sent as ISO-8859-1 with an accented character, so the
        // stored payload must record that encoding and decode back to the same text.
        String expected = "Basic " + Base64.getEncoder().encodeToString("joe:secret".getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/s.xsd", ex -> {
            boolean ok = expected.equals(ex.getRequestHeaders().getFirst("Authorization"));
            byte[] body = xml.getBytes(StandardCharsets.ISO_8859_1);
            ex.getResponseHeaders().add("Content-Type", "text/xml; charset=ISO-8859-1");
            ex.sendResponseHeaders(ok ? 200 : 401, ok ? body.length : -1);
            if (ok)
                ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String loc = "http://127.0.0.1:" + server.getAddress().getPort() + "/s.xsd";
            RuntimeException e = assertThrows(RuntimeException.class, () -> rr.syncResource(loc, "joe", "wrong"));
            // A failed fetch is expected to report the HTTP status in its message.
            assertTrue(e.getMessage().contains("401"), e.getMessage());

            ResourceResult r = rr.syncResource(loc, "joe", "secret");
            assertEquals(Payload.Type.schema, r.primaryResourceType);
            Payload p = primaryPayload(r);
            assertEquals("ISO-8859-1", p.encoding);
            assertEquals(xml, p.getString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void syncFromAStreamTheCallerHolds() {
        byte[] xml = schema("urn:st", "").getBytes(StandardCharsets.UTF_8);
        // With a caller-supplied stream, the location is only recorded; port 9 is never contacted.
        // The stored bytes must equal the stream's bytes exactly.
        ResourceResult r = rr.syncResource("http://127.0.0.1:9/never-fetched.xsd", new ByteArrayInputStream(xml));
        assertEquals(Payload.Type.schema, r.primaryResourceType);
        assertEquals("http://127.0.0.1:9/never-fetched.xsd", r.primaryLocation);
        assertArrayEquals(xml, primaryPayload(r).data);
    }

    @Test
    void dataUriContentIsStoredDecoded() throws Exception {
        String xml = schema("urn:d", "");
        // The file holds data: URI text. The repository is expected to store the decoded XML, not
        // the base64 text, and to classify it as schema.
        String loc = write("d.txt", "data:text/xml;base64,"
                + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
        ResourceResult r = rr.syncResource(loc);
        assertEquals(Payload.Type.schema, r.primaryResourceType);
        assertEquals(xml, new String(primaryPayload(r).data, StandardCharsets.UTF_8));
    }

    private Map<Versionable, VersionInfo> prompt(String answers, Map<Versionable, List<VersionInfo>> old) {
        // DefaultCommitHandler reads its answers from System.in. Scripted input is swapped in here
        // and the original is restored in finally so later tests are unaffected.
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)));
        try {
            return new DefaultCommitHandler().getNewVersions(old);
        } finally {
            System.setIn(in);
        }
    }

    @Test
    void commitTagsCountUpPerVersionable() throws Exception {
        String loc = write("v.xsd", schema("urn:v", ""));
        ResourceResult r1 = syncAndCommit(loc);
        // The first commit tags version 1.
        assertEquals("1", rr.getTags(r1.resourceSet).get(0).version);

        write("v.xsd", schema("urn:v", "<xs:element name='e' type='xs:string'/>"));
        ResourceResult r2 = rr.syncResource(loc);
        // A lone newline gives an empty comment, which yields no tags. The next answers supply a
        // comment and then a creator, giving two tags that both carry version 2.
        assertTrue(prompt("\n", r2.versionables).isEmpty(), "an empty comment aborts");
        Map<Versionable, VersionInfo> tags = prompt("second\nbob\n", r2.versionables);
        assertEquals(2, tags.size());
        for (VersionInfo vi : tags.values())
            assertEquals("2", vi.version);
        rr.commit(tags);

        // Root revisions come back newest first, for example [2, 1]. getRevisions counts the root
        // map's two revisions.
        List<VersionInfo> revs = rr.getRootRevisions(loc);
        assertEquals(List.of("2", "1"), List.of(revs.get(0).version, revs.get(1).version));
        assertEquals("second", revs.get(0).comment);
        assertEquals("bob", revs.get(0).creator);
        assertEquals(2, rr.getRevisions(loc).size());
    }

    @Test
    void aSetIsNotCommittedBeforeItsMaps() throws Exception {
        ResourceResult r = rr.syncResource(write("m.xsd", schema("urn:m", "")));
        Map<Versionable, VersionInfo> tags = new AutoCommitHandler().getNewVersions(r.versionables);
        // Only the set's tag is kept. Its map stays uncommitted, so the set must remain staged and
        // unreadable as a committed set.
        tags.keySet().retainAll(Set.of(r.resourceSet));
        rr.commit(tags);
        assertNull(rr.getResourceSet(r.resourceSet.id));
        assertTrue(rr.getStagedResources().contains(r.resourceSet));
    }

    @Test
    void rollbackLeavesNothingStaged() throws Exception {
        String loc = write("r.xsd", schema("urn:r", ""));
        rr.syncResource(loc);
        // One sync of a single schema stages two items: the set and its map.
        assertEquals(2, rr.getStagedResources().size());
        rr.rollback();
        assertTrue(rr.getStagedResources().isEmpty());
        assertTrue(rr.getAllTrackedResources().isEmpty());
    }

    @Test
    void readBackWhatWasCommitted() throws Exception {
        String a = write("a.xsd", schema("urn:a", ""));
        String w = write("svc.wsdl", wsdlImporting("a.xsd"));
        ResourceSet rs = syncAndCommit(w).resourceSet;

        // Tracked locations list a.xsd before svc.wsdl, while the set's maps list svc.wsdl first.
        // getAllResources counts two stored contents.
        assertEquals(List.of(URI.create(a), URI.create(w)), new ArrayList<>(rr.getAllTrackedResources()));
        assertEquals(List.of(URI.create(w)), new ArrayList<>(rr.getTrackedRootResources()));
        assertEquals(URI.create(w), rr.getTrackedRootResource(rs.id));
        assertEquals(Payload.Type.wsdl, rr.getPrimaryType(rs));
        assertEquals(2, rr.getAllResources().size());

        VersionInfo setTag = rr.getRootRevisions(w).get(0);
        assertEquals(rs.id, setTag.getVersionableID());
        assertEquals(rs.urimapIDs, rr.getResourceSet(rs.id).urimapIDs);
        List<String> maps = new ArrayList<>();
        for (URIMap m : rr.getResources(setTag))
            maps.add(m.location.toString());
        assertEquals(List.of(w, a), maps);

        VersionInfo mapTag = rr.getRevisions(a).get(0);
        assertEquals(schema("urn:a", ""), new String(rr.get(mapTag).data, StandardCharsets.UTF_8));
        // The map's first tag from getTags must be the same tag found through getRevisions.
        assertEquals(List.of(mapTag.getID()), List.of(rr.getTags(rr.getURIMapForID(mapTag.getVersionableID())).get(0).getID()));
    }

    @Test
    void lockedResourcesAreNotFetchedAgain() throws Exception {
        String a = write("a.xsd", schema("urn:a", ""));
        String w = write("svc.wsdl", wsdlImporting("a.xsd"));
        ResourceResult r = syncAndCommit(w);
        rr.setURILock(r.primaryLocation, true);
        assertTrue(rr.isLocked(r.resourceSet));
        // The lock is checked on a second repository over the same store.
        assertTrue(open(store).isLocked(r.resourceSet), "the lock is kept in the store");

        write("a.xsd", schema("urn:a", "<xs:element name='new' type='xs:string'/>"));
        // While locked, a re-sync returns the same set and stages nothing, even though a.xsd
        // changed on disk.
        ResourceResult again = rr.syncResource(w);
        assertEquals(r.resourceSet.id, again.resourceSet.id);
        assertNull(again.versionables);

        rr.setURILock(w, false);
        assertFalse(rr.isLocked(r.resourceSet));
        // Once unlocked, the re-sync fetches again, giving a new set id and a new map for a.xsd.
        ResourceResult fetched = rr.syncResource(w);
        assertNotEquals(r.resourceSet.id, fetched.resourceSet.id);
        assertNotEquals(r.resourceSet.urimapIDs.get(1), fetched.resourceSet.urimapIDs.get(1), "a.xsd was fetched again");
    }

    @Test
    void renounceKeepsWhatAnotherSetShares() throws Exception {
        String shared = write("shared.xsd", schema("urn:a", ""));
        String one = write("one.wsdl", wsdlImporting("shared.xsd"));
        String two = write("two.wsdl", wsdlImporting("shared.xsd").replace("urn:svc", "urn:two"));
        // Both WSDLs import shared.xsd, so after renouncing one, shared.xsd must keep its single
        // revision.
        syncAndCommit(one);
        syncAndCommit(two);

        // renounce returns false for an untracked location and for a locked set.
        assertFalse(rr.renounce(write("other.wsdl", "x")));
        rr.setURILock(two, true);
        assertFalse(rr.renounce(two), "a locked set stays");
        rr.setURILock(two, false);
        assertTrue(rr.renounce(one));
        // Checked both in memory and through a reopened store. What remains is shared.xsd and
        // two.wsdl, with two stored contents.
        for (ResourceRepository repo : List.of(rr, open(store))) {
            assertEquals(Set.of(URI.create(shared), URI.create(two)), Set.copyOf(repo.getAllTrackedResources()));
            assertEquals(Set.of(URI.create(two)), Set.copyOf(repo.getTrackedRootResources()));
            assertEquals(2, repo.getAllResources().size());
            assertTrue(repo.getRootRevisions(one).isEmpty());
            assertEquals(1, repo.getRevisions(shared).size());
        }
    }

    @Test
    void renounceKeepsTheContentOfALockedSet() throws Exception {
        String types = schema("urn:a", "");
        write("a.xsd", types);
        String w = write("svc.wsdl", wsdlImporting("a.xsd"));
        // The first set is committed with a.xsd. The second sync points svc.wsdl at b.xsd with
        // identical content, and the first set is locked before the second is committed.
        ResourceSet locked = syncAndCommit(w).resourceSet;
        write("b.xsd", types);
        write("svc.wsdl", wsdlImporting("b.xsd"));
        ResourceResult second = rr.syncResource(w);
        rr.setResourceSetLock(locked, true);
        rr.commit(new AutoCommitHandler().getNewVersions(second.versionables));

        assertTrue(rr.renounce(w));
        for (ResourceRepository repo : List.of(rr, open(store)))
            assertNotNull(repo.getResource(repo.getURIMapForID(locked.urimapIDs.get(1))), "a.xsd's content, shared with b.xsd");
    }

    @Test
    void removingOneOfALocationsMapsReturnsIt() {
        // Two maps share one location, and removeMap by id must return the very instance that was
        // added.
        Resources res = new Resources();
        URIMap one = new URIMap("1", URI.create("urn:x"), "b1");
        res.addMap(one);
        res.addMap(new URIMap("2", URI.create("urn:x"), "b2"));
        assertSame(one, res.removeMap("1"));
    }

    @Test
    void resetEmptiesRepositoryAndStore() throws Exception {
        syncAndCommit(write("a.xsd", schema("urn:a", "")));
        // reset must clear the in-memory repository as well as the store, which is checked by
        // reopening.
        rr.reset();
        assertTrue(rr.getAllTrackedResources().isEmpty());
        ResourceRepository reopened = open(store);
        assertTrue(reopened.getAllResources().isEmpty());
        assertTrue(reopened.getAllTrackedResources().isEmpty());
        assertTrue(reopened.getTrackedRootResources().isEmpty());
    }
}
