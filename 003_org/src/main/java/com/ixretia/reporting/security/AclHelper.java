package com.ixretia.reporting.security;

import java.util.Set;

/**
 * AclHelper fetches ACL for objects specified by its type and ID.
 * 
 */
public interface AclHelper {

  /**
   * Returns set of {@link AclEntryBean} for report definition specified by its
   * ID.
   * 
   * @param reportDefId -
   *          ID of the report definition.
   * @return set of {@link AclEntryBean} for given object.
   */
  public Set getDefinitionAclEntries(String reportDefId);

  /**
   * Returns set of {@link AclEntryBean} for resource library specified by its
   * ID.
   * 
   * @param resourceLibId ID of the resource library.
   * 
   * @return set of {@link AclEntryBean} for given object.
   */
  public Set getLibraryAclEntries(String resourceLibId);

  /**
   * Returns set of {@link AclEntryBean} for report document specified by its
   * ID.
   * 
   * @param reportDefId -
   *          ID of the report definition.
   * 
   * @param reportDocId -
   *          ID of the report document
   * 
   * @return set of {@link AclEntryBean} for given object.
   */
  public Set getDocumentAclEntries(String reportDefId, String reportDocId);

  /**
   * Returns owner of the report definition specified by its ID.
   * 
   * @param reportDefId -
   *          ID of the report definition.
   * 
   * @return owner of the report definition.
   */
  public String getDefinitionOwner(String reportDefId);

  /**
   * Returns owner of the resource library specified by its ID.
   * 
   * @param resourceLibId -
   *          ID of the resource library.
   * 
   * @return owner of the resource library.
   */
  public String getLibraryOwner(String resourceLibId);

  /**
   * Returns owner for report document specified by its ID.
   * 
   * @param reportDefId -
   *          ID of the report definition.
   * 
   * @param reportDocId -
   *          ID of the report document
   * 
   * @return owner for report document
   */
  public String getDocumentOwner(String reportDefId, String reportDocId);
}
