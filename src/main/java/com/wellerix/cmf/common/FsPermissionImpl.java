/*
 * Wraps a Hadoop permission object behind the client-side FsPermission interface. It can be built
 * from a unix symbolic string, from an existing Hadoop permission or from a short mode. The stored
 * permission is what toShort reports.
 */
package com.wellerix.cmf.common;

import com.wellerix.cmf.cdhclient.common.hdfs.FsPermission;
import com.google.common.base.Preconditions;

public class FsPermissionImpl implements FsPermission {

  private final org.apache.hadoop.fs.permission.FsPermission permission;

  public FsPermissionImpl(String unixSymbolicPermission) {
    // Hadoop's valueOf parses an ls-style string such as "-rw-r--r--" and rejects strings of the
    // wrong length.
    this.permission = org.apache.hadoop.fs.permission.FsPermission.valueOf(unixSymbolicPermission);
  }

  public FsPermissionImpl(org.apache.hadoop.fs.permission.FsPermission permission) {
    this.permission = permission;
  }

  public FsPermissionImpl(short mode) {
    this.permission = new org.apache.hadoop.fs.permission.FsPermission(mode);
  }

  /**
   * @return the underlying Hadoop permission object.
   */
  public org.apache.hadoop.fs.permission.FsPermission getPermission() {
    return permission;
  }

  @Override
  public short toShort() {
    // Only the wrapping constructor can store null, so this fails fast with a NullPointerException
    // there.
    Preconditions.checkNotNull(permission);
    return permission.toShort();
  }
}
