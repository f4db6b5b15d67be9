package com.hp.ixretia.security.auth;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the platform library's security context of a caller.
 */
public class SecurityContext {

    private final String name;

    private final boolean admin;

    private final Collection<String> groups;

    private final Map<String, Collection<String>> allRoles;

    /**
     * @param name the user name, null for an anonymous caller
     * @param admin whether the caller is an administrator
     * @param groups the caller's groups
     * @param allRoles the caller's role names by domain id
     */
    public SecurityContext(String name, boolean admin, Collection<String> groups,
            Map<String, Collection<String>> allRoles) {
        this.name = name;
        this.admin = admin;
        this.groups = groups;
        this.allRoles = allRoles;
    }

    public String getName() {
        return name;
    }

    public boolean isAdmin() {
        return admin;
    }

    public Collection<String> getGroups() {
        return groups;
    }

    public Map<String, Collection<String>> getAllRoles() {
        return allRoles == null ? Collections.<String, Collection<String>>emptyMap() : allRoles;
    }

    public boolean isInRole(String role, String domainId) {
        Collection<String> roles = getAllRoles().get(domainId);
        return role != null && roles != null && roles.contains(role);
    }
}
