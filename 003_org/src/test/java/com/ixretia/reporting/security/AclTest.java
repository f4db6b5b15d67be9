/*
 * Checks AclManager on report definitions and documents. It covers the permission sets of
 * anonymous, owner, admin and ACL-matched user, group and role callers, the XML form of effective
 * permissions, default ACLs taken from a store, and the keeping of stored ids when ACL entries are
 * synchronized. JUnit makes a new instance per test, so each test starts with a fresh manager and
 * no default store.
 */
package com.ixretia.reporting.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.x2007.x01.reporting.EffectivePermissionsDocument;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ixretia.reporting.model.AclEntryBean;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.junit.jupiter.api.Test;

/**
 * Permissions of anonymous, owner, admin, group and role callers, and default ACLs.
 */
class AclTest {

    /**
     * All six permissions; only the admin caller and an owner matched through a role get the full
     * set.
     */
    static final Set<String> ALL = Set.of("read", "write", "readAcl", "writeAcl", "readOwnership", "writeOwnership");

    /**
     * A new manager for each test, so a store set in one test never reaches another.
     */
    final AclManager manager = new AclManager();

    /**
     * A non-admin caller with the given groups and no roles; the false flag is the one set to true
     * for the caller who gets every permission.
     */
    static SecurityContext user(String name, String... groups) {
        return new SecurityContext(name, false, List.of(groups), Map.of());
    }

    /**
     * The ACL goes into a mutable HashSet, so equal entries collapse into one.
     */
    static ReportDefinitionBean resource(String owner, AclEntryBean... acl) {
        ReportDefinitionBean resource = new ReportDefinitionBean();
        resource.setOwner(owner);
        resource.setAcl(new HashSet<>(List.of(acl)));
        return resource;
    }

    @Test
    void permissionsOfEachKindOfCaller() {
        ReportDefinitionBean resource = resource("olga",
                new AclEntryBean(AclPermission.PERM_READ, "ann", AclEntryBean.PRINCIPAL_TYPE_USER),
                new AclEntryBean(AclPermission.PERM_WRITE, "editors", AclEntryBean.PRINCIPAL_TYPE_GROUP),
                new AclEntryBean(AclPermission.PERM_WRITE_ACL, "auditor", AclEntryBean.PRINCIPAL_TYPE_ROLE));
        // No name, groups or roles: the caller that no ACL entry can match.
        SecurityContext anonymous = new SecurityContext(null, false, null, null);
        // Roles are kept per domain; here one domain holds the role named by the ACL's role entry.
        SecurityContext rita = new SecurityContext("rita", false, List.of(), Map.of("domain1", List.of("auditor")));

        // An anonymous caller gets nothing in all three forms: false, a null set, and an XML
        // element with no permissions.
        assertFalse(manager.hasPermission(AclPermission.PERM_READ, anonymous, resource));
        assertNull(manager.effectivePermissions(resource, anonymous));
        assertEquals(0, ((EffectivePermissionsDocument.EffectivePermissions)
                manager.effectivePermissionsAsXml(resource, anonymous)).getPermissionArray().length);

        // The owner gets every permission except writeOwnership.
        assertEquals(Set.of("read", "write", "writeAcl", "readAcl", "readOwnership"),
                manager.effectivePermissions(resource, user("olga")));
        assertEquals(ALL, manager.effectivePermissions(resource, new SecurityContext("root", true, List.of(), Map.of())));
        // A matched ACL entry grants its own permission plus readAcl and readOwnership; here a
        // user entry for read gives three permissions.
        assertEquals(Set.of("read", "readAcl", "readOwnership"), manager.effectivePermissions(resource, user("ann")));
        // The write entry matches through group membership.
        assertEquals(Set.of("write", "readAcl", "readOwnership"),
                manager.effectivePermissions(resource, user("gus", "editors")));
        // The writeAcl entry matches through a role held in one of the caller's domains.
        assertEquals(Set.of("writeAcl", "readAcl", "readOwnership"), manager.effectivePermissions(resource, rita));
        // an owner that is a role the caller holds grants everything
        assertEquals(ALL, manager.effectivePermissions(resource("auditor"), rita));

        // The XML form carries the same set as strings, and the static hasPermission reads that
        // XML and not the resource.
        EffectivePermissionsDocument.EffectivePermissions xml = (EffectivePermissionsDocument.EffectivePermissions)
                manager.effectivePermissionsAsXml(resource, user("gus", "editors"));
        assertEquals(Set.of("write", "readAcl", "readOwnership"), Set.of(xml.getPermissionArray()));
        assertTrue(AclManager.hasPermission(AclPermission.PERM_WRITE, xml));
        assertFalse(AclManager.hasPermission(AclPermission.PERM_READ, xml));
    }

    @Test
    void defaultAclDocumentIsApplied() throws Exception {
        // The default ACL XML is passed to the store as a string, read from a test resource.
        DefaultAclPropertyStore store = new DefaultAclPropertyStore();
        try (InputStream in = getClass().getResourceAsStream("/default-acl.xml")) {
            store.setDefaultRDefAcl(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        manager.setDefaultAclStore(store);
        ReportDefinitionBean definition = new ReportDefinitionBean();

        manager.applyDefaultAcl(definition);

        // Applying the default adds two entries and sets no owner.
        assertEquals(2, definition.getAcl().size());
        assertNull(definition.getOwner());
        SecurityContext anonymous = new SecurityContext(null, false, null, null);
        // After the default is applied, an anonymous caller may read but not write; writing needs
        // the group entry.
        assertTrue(manager.hasPermission(AclPermission.PERM_READ, anonymous, definition));
        assertFalse(manager.hasPermission(AclPermission.PERM_WRITE, anonymous, definition));
        assertTrue(manager.hasPermission(AclPermission.PERM_WRITE, user("gus", "editors"), definition));
        assertFalse(manager.hasPermission(AclPermission.PERM_WRITE, user("ann"), definition));
    }

    @Test
    void creatorBecomesOwnerThroughDefaultAcl() {
        // An empty store is set first; setDefaultAcl then registers a default for document beans,
        // with CREATOR_USER in the owner position.
        manager.setDefaultAclStore(new DefaultAclPropertyStore());
        manager.setDefaultAcl(new AclEntryBean[] {
                new AclEntryBean(AclPermission.PERM_READ, AclManager.REGISTERED_USER, AclEntryBean.PRINCIPAL_TYPE_USER)},
                AclManager.CREATOR_USER, ReportDocumentBean.class);
        ReportDocumentBean document = new ReportDocumentBean();

        // The creator's name passed here becomes the owner in place of the CREATOR_USER
        // placeholder.
        manager.applyDefaultAcl(document, null, "olga");

        assertEquals("olga", document.getOwner());
        // The expected entry is built with principal type 0 and still has to equal the stored one.
        assertEquals(new AclEntryBean(AclPermission.PERM_READ, AclManager.REGISTERED_USER, 0),
                document.getAcl().iterator().next());
    }

    @Test
    void unknownPermissionsAndMissingDefaults() {
        // An unknown permission name gives null, not an exception; a known name maps to its
        // constant.
        assertNull(AclPermission.fromString("delete"));
        assertEquals(AclPermission.PERM_WRITE_OWNERSHIP, AclPermission.fromString("writeOwnership"));
        // Applying a default fails both with no store at all and with a store that holds no
        // default for document beans.
        assertThrows(RuntimeException.class, () -> manager.applyDefaultAcl(new ReportDocumentBean()));
        manager.setDefaultAclStore(new DefaultAclPropertyStore());
        assertThrows(RuntimeException.class, () -> manager.applyDefaultAcl(new ReportDocumentBean()));
    }

    @Test
    void synchronizingKeepsTheIdsOfEqualEntries() {
        // Only the stored entry has an id; the incoming one is equal except for that.
        AclEntryBean saved = new AclEntryBean(AclPermission.PERM_READ, "ann", AclEntryBean.PRINCIPAL_TYPE_USER);
        saved.setId(7L);
        Set<AclEntryBean> target = new HashSet<>(Set.of(saved));

        AclEntryBean.synchronizeOldImpl(target,
                new HashSet<>(Set.of(new AclEntryBean(AclPermission.PERM_READ, "ann", AclEntryBean.PRINCIPAL_TYPE_USER))));

        // The target keeps its stored instance, so equality ignores the id and synchronizing does
        // not replace an entry that is already present.
        assertEquals(Set.of(saved), target);
        assertEquals(7L, target.iterator().next().getId());
    }

    @Test
    void resourceWithoutOwnerIsCheckedAgainstItsAcl() {
        // With no owner, only the ACL decides: the role's write entry allows writing but does not
        // imply read.
        SecurityContext rita = new SecurityContext("rita", false, List.of(), Map.of("domain1", List.of("auditor")));
        ReportDefinitionBean resource = resource(null,
                new AclEntryBean(AclPermission.PERM_WRITE, "auditor", AclEntryBean.PRINCIPAL_TYPE_ROLE));

        assertTrue(manager.hasPermission(AclPermission.PERM_WRITE, rita, resource));
        assertFalse(manager.hasPermission(AclPermission.PERM_READ, rita, resource));
    }
}
