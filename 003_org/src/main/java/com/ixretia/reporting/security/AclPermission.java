package com.ixretia.reporting.security;

import java.util.HashMap;
import java.util.Map;

/**
 * AclPermission class models ACL permissions.
 * 
 */
public class AclPermission {

  /**
   * Permission name.
   */
  protected String permissionName;

  /**
   * Permission value as an integer.
   */
  protected int intValue;

  /**
   * Creates instance of AclPermission.
   * 
   * @param permissionName permission name.
   * @param intValue permission value.
   */
  protected AclPermission(String permissionName, int intValue) {
    // The lookup maps below register only the six constants; any other instance, including a
    // subclass, is not found by fromInt or fromString.
    this.intValue = intValue;
    this.permissionName = permissionName;
  }

  /**
   * Integer representation of "read" permission.
   */
  public static int PERM_READ_INT_VALUE = 1;

  /**
   * Integer representation of "write" permission.
   */
  public static int PERM_WRITE_INT_VALUE = 2;

  /**
   * Integer representation of "read ACL" permission.
   */
  public static int PERM_READ_ACL_INT_VALUE = 4;

  /**
   * Integer representation of "write ACL" permission.
   */
  public static int PERM_WRITE_ACL_INT_VALUE = 8;

  /**
   * Integer representation of "read ownership" permission.
   */
  public static int PERM_READ_OWNERSHIP_INT_VALUE = 16;

  /**
   * Integer representation of "write ownership" permission.
   */
  public static int PERM_WRITE_OWNERSHIP_INT_VALUE = 32;

  /**
   * Model of "read" permission.
   */
  public static AclPermission PERM_READ = new AclPermission("read", PERM_READ_INT_VALUE);

  /**
   * Model of "write" permission.
   */
  public static AclPermission PERM_WRITE = new AclPermission("write", PERM_WRITE_INT_VALUE);

  /**
   * Model of "read ACL" permission.
   */
  public static AclPermission PERM_READ_ACL = new AclPermission("readAcl", PERM_READ_ACL_INT_VALUE);

  /**
   * Model of "write ACL" permission.
   */
  public static AclPermission PERM_WRITE_ACL = new AclPermission("writeAcl", PERM_WRITE_ACL_INT_VALUE);

  /**
   * Model of "read ownership" permission.
   */
  public static AclPermission PERM_READ_OWNERSHIP = new AclPermission("readOwnership", PERM_READ_OWNERSHIP_INT_VALUE);

  /**
   * Model of "write ownership" permission.
   */
  public static AclPermission PERM_WRITE_OWNERSHIP = new AclPermission("writeOwnership",
                                                                       PERM_WRITE_OWNERSHIP_INT_VALUE);

  /**
   * Map where keys are integer values and values are AclPermission
   * models. So you can easily look up proper permission by int value.
   */
  protected static Map INT_2_PERMISSION;
  static {
    // Static blocks run in textual order, so this block must stay below the PERM_* fields. If it
    // is moved above them, PERM_READ is still null and class initialisation fails. Each value is a
    // distinct power of two, so every key is unique.
    INT_2_PERMISSION = new HashMap();
    INT_2_PERMISSION.put(new Integer(PERM_READ.intValue), PERM_READ);
    INT_2_PERMISSION.put(new Integer(PERM_WRITE.intValue), PERM_WRITE);
    INT_2_PERMISSION.put(new Integer(PERM_READ_ACL.intValue), PERM_READ_ACL);
    INT_2_PERMISSION.put(new Integer(PERM_WRITE_ACL.intValue), PERM_WRITE_ACL);
    INT_2_PERMISSION.put(new Integer(PERM_READ_OWNERSHIP.intValue), PERM_READ_OWNERSHIP);
    INT_2_PERMISSION.put(new Integer(PERM_WRITE_OWNERSHIP.intValue), PERM_WRITE_OWNERSHIP);
  }

  /**
   * Map where keys are string values and values are AclPermission
   * models. So you can easily look up proper permission by string value.
   */
  protected static Map STRING_2_PERMISSION;
  static {
    STRING_2_PERMISSION = new HashMap();
    STRING_2_PERMISSION.put(PERM_READ.permissionName, PERM_READ);
    STRING_2_PERMISSION.put(PERM_WRITE.permissionName, PERM_WRITE);
    STRING_2_PERMISSION.put(PERM_READ_ACL.permissionName, PERM_READ_ACL);
    STRING_2_PERMISSION.put(PERM_WRITE_ACL.permissionName, PERM_WRITE_ACL);
    STRING_2_PERMISSION.put(PERM_READ_OWNERSHIP.permissionName, PERM_READ_OWNERSHIP);
    STRING_2_PERMISSION.put(PERM_WRITE_OWNERSHIP.permissionName, PERM_WRITE_OWNERSHIP);
  }

  /**
   * List of all known permissions.
   */
  protected static AclPermission[] PERMISSIONS;
  static {
    // This must run after INT_2_PERMISSION is filled. The array order follows HashMap iteration,
    // not declaration order.
    PERMISSIONS = (AclPermission[]) INT_2_PERMISSION.values().toArray(new AclPermission[INT_2_PERMISSION.size()]);
  }

  /**
   * Return permission by its integer value.
   * 
   * @param permission integer value representation
   * @return AclPermission permission 
   */
  public static AclPermission fromInt(int permission) {
    // Only single-bit values are keys, so a combined value such as 3 (read + write) returns null,
    // as does any unknown value.
    return (AclPermission) INT_2_PERMISSION.get(new Integer(permission));
  }

  /**
   * Return permission by its string value. 
   * 
   * @param permission string value representation
   * @return AclPermission permission 
   */
  public static AclPermission fromString(String permission) {
    // Lookup is case-sensitive; an unknown name returns null.
    return (AclPermission) STRING_2_PERMISSION.get(permission);
  }

  /**
   * Returns Integer value of the permission.
   * 
   * @return int value of the permission
   */
  public int intValue() {
    return intValue;
  }

  /**
   * Returns String value of the permission.
   * 
   * @return String value of the permission
   */
  public String stringValue() {
    return permissionName;
  }

  /**
   * Returns string representation of the permission.
   * 
   * @return AclPermission string representation
   */
  public String toString() {
    return stringValue();
  }

  /**
   * Returns set of all known permissions.
   * 
   * @return AclPermission[] all known permissions
   */
  public static AclPermission[] getKnownPermissions() {
    // Every caller receives the same shared array, so writing into it changes the known
    // permissions for all callers.
    return PERMISSIONS;
  }

  /**
   * Indicates whether
   * param obj is "equal to" this object.
   */
  public boolean equals(Object o) {
    if ((o == null) || !(o instanceof AclPermission))
      return false;
    AclPermission p = (AclPermission) o;
    // Equality compares the integer value only; the name is ignored.
    return intValue == p.intValue;
  }

}
