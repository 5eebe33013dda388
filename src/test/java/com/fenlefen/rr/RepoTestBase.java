/*
 * Shared setup for the repository tests. Each test gets a fresh temporary folder and an
 * EntityStore loaded from the ResourceRepository.xml resource beside ESResourceDAO, with a
 * ResourceRepository opened over that store. Helpers write fixture files, build XML Schema text,
 * list a set's locations, and commit through AutoCommitHandler. Calling open(store) again builds a
 * second repository over the same store, so tests can check what was persisted rather than what is
 * held in memory.
 */
package com.fenlefen.rr;

import com.fenlefen.es.EntityStore;
import com.fenlefen.rr.es.ESResourceDAO;
import com.fenlefen.rr.util.AutoCommitHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Opens an empty repository in a fresh store, as a caller joins them. */
abstract class RepoTestBase {
    static final String XSD = "http://www.w3.org/2001/XMLSchema";

    @TempDir
    Path dir;
    EntityStore store;
    ResourceRepository rr;

    @BeforeEach
    void open() {
        store = emptyStore();
        rr = open(store);
    }

    static EntityStore emptyStore() {
        // The template is read afresh on each call, so every store starts out independent.
        return new EntityStore(ESResourceDAO.class.getResourceAsStream("ResourceRepository.xml"));
    }

    static ResourceRepository open(EntityStore store) {
        return open(new ESResourceDAO(store));
    }

    static ResourceRepository open(IResourceDAO dao) {
        // The repository starts empty and is bound to its DAO through init before it is returned.
        ResourceRepository repo = new ResourceRepository();
        repo.init(dao);
        return repo;
    }

    /**
     * Locations come back in the set's own map order. Tests compare them with List.of, so that
     * order matters.
     */
    List<String> locations(ResourceSet rs) {
        List<String> l = new ArrayList<>();
        for (String id : rs.urimapIDs)
            l.add(rr.getURIForID(id).toString());
        return l;
    }

    /** Writes a file in the temporary folder and returns its file: location. */
    String write(String name, String content) throws IOException {
        Path p = dir.resolve(name);
        Files.write(p, content.getBytes(StandardCharsets.UTF_8));
        // Returns a file: URI string, against which relative references inside the written file
        // are resolved.
        return p.toFile().toURI().toString();
    }

    /**
     * tns and body are inserted unescaped, with single-quoted attributes. A worked example:
     * schema("urn:a", "") gives an empty schema element with targetNamespace urn:a.
     */
    static String schema(String tns, String body) {
        return "<xs:schema xmlns:xs='" + XSD + "' targetNamespace='" + tns + "'>" + body + "</xs:schema>";
    }

    ResourceResult syncAndCommit(String loc) throws InterruptedException {
        // The repository's own versionables map from the sync is the history passed to
        // AutoCommitHandler to compute the new tags.
        ResourceResult r = rr.syncResource(loc);
        rr.commit(new AutoCommitHandler().getNewVersions(r.versionables));
        Thread.sleep(2); // tags are ordered by their millisecond timestamps
        return r;
    }

    /** Commits every staged resource as its first version. */
    static void commitStaged(ResourceRepository repo) {
        // An empty history for every staged item is what makes the handler treat each one as new.
        Map<Versionable, List<VersionInfo>> old = new HashMap<>();
        for (Versionable v : repo.getStagedResources())
            old.put(v, List.of());
        repo.commit(new AutoCommitHandler().getNewVersions(old));
    }
}
