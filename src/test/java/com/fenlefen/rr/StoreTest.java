/*
 * Tests persistence through ESResourceDAO. It covers reopening a store, reload after another
 * repository writes, exporting chosen resource sets into a new EntityStore, and loading that
 * export into an empty store either as staged items or as committed content. Setup commits two
 * roots, a.wsdl importing t.xsd and a standalone b.xsd, so an export of set A can be checked for
 * leaving b out.
 */
package com.fenlefen.rr;

import static org.junit.jupiter.api.Assertions.*;

import com.fenlefen.es.EntityStore;
import com.fenlefen.rr.es.ESResourceDAO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StoreTest extends RepoTestBase {
    String a, b;
    ResourceSet setA;

    @BeforeEach
    void syncTwoRoots() throws Exception {
        write("t.xsd", schema("urn:t", ""));
        a = write("a.wsdl", "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'><import location='t.xsd'/></definitions>");
        b = write("b.xsd", schema("urn:b", ""));
        setA = syncAndCommit(a).resourceSet;
        syncAndCommit(b);
    }

    private EntityStore export(ESResourceDAO dao, String... setIDs) {
        // The chosen sets are written to bytes and read back as a separate EntityStore.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dao.exportResourceSets(out, setIDs);
        return new EntityStore(new ByteArrayInputStream(out.toByteArray()));
    }

    private void assertServesA(ResourceRepository repo) {
        // repo must serve set A exactly as rr does: a as the only root, the same map ids and first
        // root tag id, and matching bytes, type and encoding for each map.
        assertEquals(Set.of(URI.create(a)), Set.copyOf(repo.getTrackedRootResources()));
        assertEquals(setA.urimapIDs, repo.getResourceSet(setA.id).urimapIDs);
        assertEquals(rr.getRootRevisions(a).get(0).getID(), repo.getRootRevisions(a).get(0).getID());
        for (String id : setA.urimapIDs) {
            Payload expected = rr.getResource(rr.getURIMapForID(id)), got = repo.getResource(repo.getURIMapForID(id));
            assertArrayEquals(expected.data, got.data);
            assertEquals(expected.type, got.type);
            assertEquals(expected.encoding, got.encoding);
        }
    }

    @Test
    void storeReloadAndExportRoundTrip() throws Exception {
        ESResourceDAO dao = new ESResourceDAO(store);
        ResourceRepository reopened = open(dao);
        assertEquals(Set.of(URI.create(a), URI.create(b)), Set.copyOf(reopened.getTrackedRootResources()));
        assertEquals(1, reopened.getRevisions(b).size());

        String c = write("c.xsd", schema("urn:c", ""));
        syncAndCommit(c);
        // c is committed through rr, so the DAO-backed repository only sees it after dao.reload().
        assertFalse(reopened.getAllTrackedResources().contains(URI.create(c)));
        dao.reload();
        assertTrue(reopened.getAllTrackedResources().contains(URI.create(c)));

        ESResourceDAO exported = new ESResourceDAO(export(dao, setA.id));
        assertServesA(open(exported));
        // The export of set A holds two contents, a.wsdl and t.xsd. Asking for an unknown set id
        // raises IllegalArgumentException.
        assertEquals(2, open(exported).getAllResources().size(), "only set A's blobs");
        assertThrows(IllegalArgumentException.class, () -> dao.exportResourceSets(new ByteArrayOutputStream(), "NOSUCHSET"));
    }

    @Test
    void anotherStoresContentStagedOrAdded() throws Exception {
        EntityStore exported = export(new ESResourceDAO(store), setA.id);

        EntityStore empty = emptyStore();
        ESResourceDAO dao = new ESResourceDAO(empty);
        ResourceRepository staged = open(dao);
        // With true, the imported set and its two maps arrive staged and untracked until they are
        // committed.
        dao.loadFromStore(exported, true);
        assertTrue(staged.getTrackedRootResources().isEmpty());
        assertEquals(3, staged.getStagedResources().size()); // the set and its two maps
        commitStaged(staged);
        assertTrue(staged.getStagedResources().isEmpty());
        assertEquals(Set.of(URI.create(a)), Set.copyOf(open(empty).getTrackedRootResources()));

        ESResourceDAO added = new ESResourceDAO(emptyStore());
        // With false, the content is added as committed and is served just like the source.
        added.loadFromStore(exported, false);
        assertServesA(open(added));
    }
}
