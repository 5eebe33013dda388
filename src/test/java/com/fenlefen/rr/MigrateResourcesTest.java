/*
 * Tests migration from a configuration store, read from the gateway-config.xml test resource, into
 * the repository the base class opens. migrate() syncs and tags each primary WSDL, and
 * migrateSchemas() does the same for the schemas. Both leave nothing staged. The second test locks
 * a schema root that only exists after migrateSchemas() has run.
 */
package com.fenlefen.rr;

import static org.junit.jupiter.api.Assertions.*;

import com.fenlefen.es.EntityStore;
import com.fenlefen.rr.util.MigrateResources;
import com.fenlefen.rr.util.ResourceFinder;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MigrateResourcesTest extends RepoTestBase {
    /**
     * The two primary WSDL locations the configuration is expected to hold.
     */
    static final String ORDERS = "http://gw/orders.wsdl", CUSTOMERS = "http://gw/customers.wsdl";
    MigrateResources migration;

    @BeforeEach
    void openGatewayConfiguration() {
        // JUnit runs the base class's @BeforeEach first, so rr is already a fresh, empty
        // repository when the migration is built over it.
        migration = new MigrateResources(new EntityStore(getClass().getResourceAsStream("/gateway-config.xml")), rr);
    }

    @Test
    void migratesEveryWebServiceAndFilterSchema() throws Exception {
        assertEquals(Set.of(ORDERS, CUSTOMERS), migration.getPrimaryWSDLs());
        migration.migrate();
        assertEquals(Set.of(URI.create(ORDERS), URI.create(CUSTOMERS)), Set.copyOf(rr.getTrackedRootResources()));

        // Each migrated root is tagged version 1. Its comment names the path of the configuration
        // entity it came from. The set lists the WSDL first and then the schemas it reaches, in
        // that order.
        VersionInfo tag = rr.getRootRevisions(ORDERS).get(0);
        assertEquals("1", tag.version);
        assertEquals("Created from import of: /[WebServiceRepository]name=Web Service Repository/[WebServiceGroup]name=Services"
                + "/[WebServiceGroup]name=Sales/[WebService]name=Orders/[WSDL]uri=" + ORDERS, tag.comment);
        assertEquals(List.of(ORDERS, "urn:orders:types", "urn:common"), locations(rr.getResourceSet(tag.getVersionableID())));
        assertEquals(Payload.Type.wsdl, rr.getPrimaryType(rr.getResourceSet(tag.getVersionableID())));

        assertTrue(rr.getStagedResources().isEmpty());
        // Schema migration creates separate roots for referenced schemas. The orders schema set
        // also holds urn:common, and the customers schema gets exactly one revision.
        migration.migrateSchemas();
        assertTrue(rr.getStagedResources().isEmpty());
        VersionInfo schemaTag = rr.getRootRevisions("urn:orders:types").get(0);
        assertTrue(schemaTag.comment.endsWith("[WebService]name=Orders/[Schema]URL=urn:orders:types"), schemaTag.comment);
        assertEquals(List.of("urn:orders:types", "urn:common"), locations(rr.getResourceSet(schemaTag.getVersionableID())));
        assertEquals(1, rr.getRootRevisions("urn:customers:types").size());
    }

    @Test
    void systemSchemasAreLockedSchemaSetsWithATargetNamespace() throws Exception {
        migration.migrateSchemas();
        // A migrated schema root counts as a system schema only once its location is locked.
        assertTrue(ResourceFinder.getSystemSchemas(rr).isEmpty(), "nothing locked yet");

        rr.setURILock("urn:orders:types", true);
        List<ResourceFinder.SystemSchema> found = ResourceFinder.getSystemSchemas(rr);
        assertEquals(1, found.size());
        // The entry carries the schema's target namespace, its location, and the id of the set
        // tagged at the root's first revision.
        assertEquals("urn:orders:types", found.get(0).targetNamespace);
        assertEquals("urn:orders:types", found.get(0).location);
        assertEquals(rr.getRootRevisions("urn:orders:types").get(0).getVersionableID(), found.get(0).resourceSet.id);

        // A schema with no targetNamespace attribute yields null.
        assertNull(ResourceFinder.getTargetNamespace("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'/>"
                .getBytes(StandardCharsets.UTF_8)));
    }
}
