package com.ixretia.reporting.security;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.reporting.model.AclEntryBean;
import org.ixretia.reporting.model.DefaultAclBean;
import org.ixretia.reporting.model.atom.AtomResourceBean;

/**
 * Class handles default ACL operations.
 * 
 */
public abstract class DefaultAclStore
{
    /**
     * Appended to a class name, this forms a separate lookup key for the non-shared default.
     */
    public final static String NOT_SHARE_DEFAULT_ACL_SUFFIX = ".notshare";
    
    /**
     * Logging.
     */
    private static final Log logger = LogFactory.getLog(DefaultAclStore.class);

    /**
     * Map to store default private ACL.
     */
    protected Map className2DefaultAcl = new HashMap();


    public abstract void setDefaultAcl(AclEntryBean[] defaultAcl, String defaultOwner, Class clazz);

    /**
     * Sets owner and default ACL on the resource from default ACL store,
     * using the resource's class name.
     * 
     * @param resource
     */    
    public void applyDefaultAcl(AtomResourceBean resource) 
    {
      // With a null creator, a default owner of "system#creator" leaves the resource with a null
      // owner.
      applyDefaultAcl(resource, resource.getClass().getName(), null);
    }

    /**
     * Method sets owner and default ACL on the resource from default ACL store.
     * 
     * @param resource
     * @param className class name
     * @param creator user name of the creator, can be null if className is assigned
     * from default ACL store.
     */
    public void applyDefaultAcl(AtomResourceBean resource, String className, String creator) 
    {
      logger.debug("applyDefaultAcls() " + resource.getClass().getName() +  " # passed: " + className + " # owner: " + creator);

      // A null className falls back to the resource's runtime class name.
      if (className == null)
        className = resource.getClass().getName();
      
      DefaultAclBean defAcl = (DefaultAclBean) className2DefaultAcl.get(className);
      // Without a registered default, this throws before the resource is changed.
      if (defAcl == null) {
        throw new RuntimeException("Unable to set default ACL and ownership for the resource " +
                                   resource.getId() + " : " + resource.getClass().getName());
      }

      Set aclEntries = defAcl.getAclEntries();
      // An existing owner is kept; only ownerless resources receive the default owner.
      if (resource.getOwner() == null) {
        String owner = defAcl.getOwner();

        // special principal: the creator becomes the owner
        if ("system#creator".equals(owner)) {
          resource.setOwner(creator);
        // otherwise use the configured default owner
        } else {
          resource.setOwner(owner);
        }
      }

      // clone default Acl entries
      HashSet aclEntriesClone = new HashSet();
      // A default with null entries yields an empty ACL, never a null one.
      if (aclEntries != null) {
        Iterator iter = aclEntries.iterator();
        while (iter.hasNext()) {
          AclEntryBean element = (AclEntryBean) iter.next();
          aclEntriesClone.add(new AclEntryBean(element));
        }
      }
      // Any ACL the resource already had is replaced, not merged.
      resource.setAcl(aclEntriesClone);

    }
}
