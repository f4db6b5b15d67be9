/*
 * Holds one access-control entry: a permission granted to a principal of user, group or role type,
 * plus optional id and resource fields. Equality and hashing use only the permission, the
 * principal name and the principal type. So the contains checks in synchronizeOldImpl treat two
 * entries that grant the same thing as one, whatever their ids. The copy constructor copies
 * exactly those three fields.
 */
package org.ixretia.reporting.model;

import com.ixretia.reporting.security.AclPermission;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public class AclEntryBean {
    
    /**
     * Codes stored in principalType. A bean made with the no-arg constructor starts as the user
     * code, 0.
     */
    public static final int PRINCIPAL_TYPE_USER = 0;
    public static final int PRINCIPAL_TYPE_GROUP = 1;
    public static final int PRINCIPAL_TYPE_ROLE = 2;
    
    private int principalType = PRINCIPAL_TYPE_USER;    
    private String principalName;    
    private AclPermission permission;
    private String resourceId;
    private long resourceIdLong;
    private Long id;
    
    
    public AclEntryBean(){        
        //no-arg constructor
    }
    
    /**
     * The id, resourceId and resourceIdLong fields stay at their defaults. The copy therefore
     * equals the original but has no id.
     */
    public AclEntryBean(AclEntryBean aeb) {
        this.principalType = aeb.principalType;
        this.principalName = aeb.principalName;
        this.permission = aeb.permission;
    }
    
    public AclEntryBean(AclPermission permission, 
    					String principalName,
    					int principalType) 
    {
        this.principalType = principalType;
        this.principalName = principalName;
        this.permission = permission;
        
    }
    
    /**
     * @return Returns the principalName.
     */
    public String getPrincipalName() {
        return principalName;
    }
    /**
     * @param principalName The principalName to set.
     */
    public void setPrincipalName(String principalName) {
        this.principalName = principalName;
    }
    /**
     * @return Returns the principalType.
     */
    public int getPrincipalType() {
        return principalType;
    }
    /**
     * @param principalType The principalType to set.
     */
    public void setPrincipalType(int principalType) {
        this.principalType = principalType;
    }
    /**
     * @return Returns the permission.
     */
    public AclPermission getPermission() {
        return permission;
    }
    /**
     * @param permission The permission to set.
     */
    public void setPermission(AclPermission permission) {
        this.permission = permission;
    }

    /**
     * @return Returns the id.
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id The id to set.
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The int code goes through AclPermission.fromInt. getIntPermission reads it back with
     * intValue, so it throws NullPointerException while no permission is set.
     */
    public void setIntPermission(int permission) {
        this.permission = AclPermission.fromInt(permission);
    }
    
    public int getIntPermission() {
        return permission.intValue();
    }
    

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
    
    public String toString() {
        return "AclEntryBean id: " 
		    		+ id 
		    		+ ", permission: " 
		    		+ permission
		    		+ ", principalName: "
		    		+ principalName
		    		+ ", principalType: "
		    		+ principalType;
    }

    /**
     * Two null permissions, or two null names, count as equal. The id and resource fields play no
     * part.
     */
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof AclEntryBean) {
            AclEntryBean that = (AclEntryBean)obj;
            
            return (((permission == null && that.permission == null) || 
                        (permission != null && permission.equals(that.permission))) &&
                    ((principalName == null && that.principalName == null) || 
                            (principalName != null && principalName.equals(that.principalName))) &&
                    principalType == that.principalType);
        }
        return false;
    }

    public int hashCode() {
        // Hashes the permission by its int value, together with the same two other fields that
        // equals compares. A null permission hashes as null.
        return Objects.hash(permission == null ? null : permission.intValue(), principalName, principalType);
    }
 
    /**
     * Makes target hold the same entries as source, in two passes. The first pass removes each
     * target entry that source lacks. The second adds a copy of each source entry that target
     * lacks. Example: target {A,B} and source {B,C} give {B, copy of C}. B stays the target's own
     * instance, with its id, and the copy of C has no id. Both sets must hold only AclEntryBean
     * objects, or the casts throw ClassCastException.
     */
    public static void synchronizeOldImpl(Set target, Set source) {
    	
    	Iterator iterator = target.iterator();
    	AclEntryBean aclEntryBean;
    	while(iterator.hasNext()) {
    		aclEntryBean = (AclEntryBean)iterator.next();
    		if (!source.contains(aclEntryBean)) {
    			// Removal goes through the iterator so the loop over target can continue. Removing
    			// from the set directly would throw ConcurrentModificationException.
    			iterator.remove();
    		}
    	}
    	
    	Iterator sourceIterator = source.iterator();
    	AclEntryBean bean;
    	while(sourceIterator.hasNext()) {
    		bean = (AclEntryBean)sourceIterator.next();
    		if (!target.contains(bean)) {
    			target.add(new AclEntryBean(bean));
    		}
    	}
    }

	public long getResourceIdLong() {
		return resourceIdLong;
	}

	public void setResourceIdLong(long resourceIdLong) {
		this.resourceIdLong = resourceIdLong;
	}
    
}
