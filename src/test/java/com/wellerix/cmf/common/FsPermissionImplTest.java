/*
 * Checks that the three ways to build an FsPermissionImpl agree on the mode: a symbolic string, a
 * short, and a wrapped Hadoop FsPermission.
 */
package com.wellerix.cmf.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FsPermissionImplTest {

  @Test
  public void symbolicShortAndWrappedFormsGiveTheSameMode() {
    assertEquals(0755, new FsPermissionImpl("-rwxr-xr-x").toShort());
    assertEquals(0755, new FsPermissionImpl((short) 0755).toShort());
    assertEquals(0755,
        new FsPermissionImpl(new org.apache.hadoop.fs.permission.FsPermission((short) 0755)).toShort());
  }

  @Test(expected = NullPointerException.class)
  public void nullWrappedPermissionFailsAtToShort() {
    // Building with a null wrapped permission is expected to end in a NullPointerException from
    // this expression.
    new FsPermissionImpl((org.apache.hadoop.fs.permission.FsPermission) null).toShort();
  }
}
