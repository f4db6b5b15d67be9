/*
 * Groups a class name, an owner and a raw set of ACL entries, and toString prints all three.
 */
package org.ixretia.reporting.model;

import java.util.Set;

public class DefaultAclBean {
    
    private String className;
    /**
     * Untyped set kept by reference. The setter stores the caller's set, so later changes to it
     * show here.
     */
    private Set aclEntries;
    private String owner;
    
    
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
    
    public Set getAclEntries() {
        return aclEntries;
    }
    
    public void setAclEntries(Set acl) {
        this.aclEntries = acl;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
    
    public String toString() {
        return "DefaultAclBean : class: " 
        		+ className
        		+ ", owner: "
        		+ owner
        		+ ", acl: "
        		+ aclEntries;
    }

}
