package com.ixretia.reporting.security;

import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.x2007.x01.reporting.EffectivePermissionsDocument;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.ixretia.reporting.model.AclEntryBean;
import org.ixretia.reporting.model.atom.AtomResourceBean;

/**
 * AclManager is new access right system used to restrict access to report
 * definitions, libraries and documents.
 * 
 */
public class AclManager {

  /**
   * Logging
   */
  private static final Log logger = LogFactory.getLog(AclManager.class);

  /**
   * {@link DefaultAclStore} contains default ACL set.
   * This set is used if none ACE is set.
   */
  private DefaultAclStore defaultAclStore;

  /**
   * Special principal that represents anonymous user.
   * 
   * @see DefaultAclStore
   */
  public static final String ANONYMOUS_USER = "system#anonymous";

  /**
   * Special principal that represent creator user.
   * 
   * @see DefaultAclStore
   */
  public static final String CREATOR_USER = "system#creator";

  /**
   * Special principal that represents logged in user.
   * 
   * @see DefaultAclStore
   */
  public static final String REGISTERED_USER = "system#registered";

  /**
   * Tests if security context defined by <code>securityContext</code> has
   * permission specified by <code>aclPermission</code> for resource specified
   * by <code>resource</code>.
   * 
   * @param aclPermission - tested permission.
   * @param securityContext - security context for which test is performed.
   * @param resource - resource on which is test performed. Method returns
   *            acl entries set and owner from the resource than it calls {@link #hasPermission(AclPermission, SecurityContext,
   *            Set, String)}
   * @return boolean <code>true</code> when security context has permission on
   *         the resurce.
   */
  public boolean hasPermission(AclPermission aclPermission, SecurityContext securityContext, AtomResourceBean resource) {
    // The resource must not be null; its ACL set and owner are passed on unchanged.
    return hasPermission(aclPermission, securityContext, resource.getAcl(), resource.getOwner());
  }

  /**
   * Tests if security context defined by <code>securityContext</code> has
   * permission specified by <code>aclPermission</code> for resource.
   * 
   * @param aclPermission - tested permission.
   * @param securityContext - security context for which test is performed.
   * @param aclEntries - ACL for tested resource.
   * @param owner - owner for tested resource.
   * @return boolean <code>true</code> when security context has permission on
   *         the resurce.
   */
  public boolean hasPermission(AclPermission aclPermission, SecurityContext securityContext, Set aclEntries, String owner) {

    logger.debug("hasPermission()");
    
    // anonymous user is checked against the ACL only
    if (securityContext.getName() == null) {
      // A null name means an anonymous caller, so the admin and owner shortcuts below never apply;
      // the ACL is evaluated as the ANONYMOUS_USER principal.
      return evalAcl(aclEntries, null, aclPermission, securityContext);
    }
    
    // reading ACL and ownership is granted to every logged-in user
    if ((aclPermission.intValue & (AclPermission.PERM_READ_ACL_INT_VALUE ^
                                   AclPermission.PERM_READ_OWNERSHIP_INT_VALUE)) != 0) {
      // The mask is 4 ^ 16 = 20; the bits do not overlap, so XOR acts as OR. readAcl (4) and
      // readOwnership (16) pass, while write (2 & 20 = 0) falls through.
      return true;
    }
        
    // administrator can do everything
    if (securityContext.isAdmin()) {
      return true;
    }

    // From here on the name is known to be non-null.
    String username = securityContext.getName();
    logger.debug("  username: " + username);
    logger.debug("  owner    : " + owner);

    // the owner of the resource can read, write and update ACL
    if (username.equals(owner) &&
         (aclPermission.intValue & (AclPermission.PERM_READ_INT_VALUE ^ AclPermission.PERM_WRITE_INT_VALUE ^
                                    AclPermission.PERM_WRITE_ACL_INT_VALUE)) != 0) {
      // The mask is 1 ^ 2 ^ 8 = 11, covering read, write and writeAcl. Ownership alone never
      // grants writeOwnership (32).
      return true;
    }

    // the owner may be a role the user is in
    Map<String, Collection<String>> allRoles = securityContext.getAllRoles();
    // This grants every permission, writeOwnership included, once the owner names a role the
    // context holds in any domain.
    for (String domainId : allRoles.keySet())
      if (securityContext.isInRole(owner, domainId))
        return true;

    // evaluate ACL
    return evalAcl(aclEntries, username, aclPermission, securityContext);
  }

  /**
   * Evaluate if permission <code>aclPermission</code> is set for user
   * <code>user</code> in ACL <code>acl</code>.
   * 
   * @param acl - ACL to evaluate.
   * @param user - tested user.
   * @param aclPermission - tested ACL permission.
   * @return boolean <code>true</code> when <code>aclPermission</code> is set
   *         for user <code>user</code> in ACL <code>acl</code>
   */
  public boolean evalAcl(Set acl, String user, AclPermission aclPermission, SecurityContext secCtx) {
    // The first matching entry grants the permission. There are no deny entries, so entry order
    // does not change the result. A null ACL yields false.
    Iterator aclEntries;
    
    // acl == null should not occur because a default ACL is applied when a new resource/document is stored
    if (acl != null) {
      // iterate trough ACLs
      aclEntries = acl.iterator();

      // The anonymous caller is matched under the ANONYMOUS_USER name.
      String userName = (user == null ? ANONYMOUS_USER : user);
      // Null groups are treated as empty, so group entries then never match.
      Collection<String> userGroups = (secCtx.getGroups() == null ? new HashSet<String>() : secCtx.getGroups());

      while (aclEntries.hasNext()) {
        AclEntryBean aclEntry = (AclEntryBean) aclEntries.next();
                
        // check if current aclEntry permission is the same as permission to check
        // and whether current aclEntry belongs to user or user's group
        if (aclEntry.getPermission().intValue() == aclPermission.intValue()) {
          String principalName = aclEntry.getPrincipalName();
          // Principal type 0 is a user, 1 is a group, and any other value is a role.
          if (aclEntry.getPrincipalType() == AclEntryBean.PRINCIPAL_TYPE_USER) {
            if (principalName != null) {
              // An entry naming ANONYMOUS_USER grants its permission to every caller, whether
              // logged in or not.
              if (principalName.equals(userName) || ANONYMOUS_USER.equals(principalName)) {
                return true;
              }
            }
          } else if (aclEntry.getPrincipalType() == AclEntryBean.PRINCIPAL_TYPE_GROUP) {
            if (userGroups.contains(principalName)) {
              return true;
            }
          } else {
            // role handling
            Map<String, Collection<String>> allRoles = secCtx.getAllRoles();
            // A role entry matches when the context holds that role in any domain returned by
            // getAllRoles.
            for (String domainId : allRoles.keySet())
              if (secCtx.isInRole(principalName, domainId))
                return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Evaluates if permission <code>aclPermission</code> is one of the
   * security context permissions.
   * 
   * @param aclPermission - tested permission. 
   * @param effectiveRights - set of security context effectivePermissions.
   * @return boolean <code>true</code> when security context has permission <code>aclPermission</code>
   */
  public static boolean hasPermission(AclPermission aclPermission,
                                      EffectivePermissionsDocument.EffectivePermissions effectiveRights) {
    String[] permissions = effectiveRights.getPermissionArray();
    for (int i = 0; i < permissions.length; i++) {
      String permission = permissions[i];
      // Matching is by exact, case-sensitive permission name.
      if (aclPermission.stringValue().equals(permission))
        return true;
    }
    return false;
  }

  /**
   * Returns names of the permissions the security context
   * <code>securityContext</code> has on the resource <code>resource</code>.
   * 
   * @param resource - resource on which is test performed.
   * @param securityContext - security context for which test is performed.
   * @return set of permission names for specified resource for security
   *         context, or <code>null</code> when there is none.
   */
  public Set effectivePermissions(AtomResourceBean resource, SecurityContext securityContext) {
    // Each known permission gets its own full check.
    AclPermission[] permissions = AclPermission.getKnownPermissions();
    HashSet result = new HashSet();
    for (int i = 0; i < permissions.length; i++) {
      AclPermission p = permissions[i];
      if (hasPermission(p, securityContext, resource)) {
        result.add(p.stringValue());
      }
    }
    // Returns null rather than an empty set when nothing is granted, so callers must test for
    // null.
    if (result.size() == 0)
      return null;
    else
      return result;
  }

  /**
   * Returns XML representation ({@link EffectivePermissionsDocument}) of
   * resource <code>resource</code> depending on the security context.
   * 
   * @param resource - tested resource.
   * @param securityContext - security context for which is test performed.
   * @return XML representation of effective permissions for specified resource
   *         and security context.
   */
  public XmlObject effectivePermissionsAsXml(AtomResourceBean resource, SecurityContext securityContext) {
    AclPermission[] permissions = AclPermission.getKnownPermissions();
    // This never returns null; when nothing is granted, the element simply has no permission
    // children.
    EffectivePermissionsDocument eds = EffectivePermissionsDocument.Factory.newInstance(new XmlOptions()
            .setSaveOuter());
    EffectivePermissionsDocument.EffectivePermissions ep = eds.addNewEffectivePermissions();
    for (int i = 0; i < permissions.length; i++) {
      AclPermission p = permissions[i];
      if (hasPermission(p, securityContext, resource)) {
        ep.addPermission(p.stringValue());
      }
    }
    // The inner EffectivePermissions element is returned, not the document eds.
    return ep;
  }

  /**
   * Sets <code>defaultAclStore</code> as default ACL store.
   * 
   * @param defaultAclStore - default ACL store.
   */
  public void setDefaultAclStore(DefaultAclStore defaultAclStore) {
    this.defaultAclStore = defaultAclStore;
  }
    
  public void setDefaultAcl(AclEntryBean[] defaultAcl, String defaultOwner, Class clazz)
  {  
    // Throws RuntimeException when no store has been set through setDefaultAclStore.
    assertNotNullDefaultAclStore();
    defaultAclStore.setDefaultAcl(defaultAcl, defaultOwner, clazz);
  }

  /**
   * Sets owner and default ACL on the resource from default ACL store.
   * 
   * @param resource
   */
  public void applyDefaultAcl(AtomResourceBean resource) {
    assertNotNullDefaultAclStore();
    defaultAclStore.applyDefaultAcl(resource);
  }

  /**
   * Method sets owner and default ACL on the resource from default ACL store.
   * 
   * @param resource
   * @param creator user name of the creator, can be null if className is assigned
   * from default ACL store.
   */
  public void applyDefaultAcl(AtomResourceBean resource, String className, String creator) {
    assertNotNullDefaultAclStore();
    defaultAclStore.applyDefaultAcl(resource, className, creator);
  }

  private void assertNotNullDefaultAclStore()
  {
    if(defaultAclStore == null)
      throw new RuntimeException("Default Acl store is null, Acl manager was not either initialized properly or runs in the remote environment");
    
  }
    

}
