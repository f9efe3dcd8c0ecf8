/*
 * Checks that PathImpl reports the name, parent, depth, URI path and string of a path.
 */
package com.wellerix.cmf.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PathImplTest {

  @Test
  public void wrapsHadoopPath() {
    PathImpl path = new PathImpl("/a/b");
    assertEquals("b", path.getName());
    assertEquals("/a", path.getParent().toString());
    assertEquals(2, path.depth());
    assertEquals("/a/b", path.toUri().getPath());
    assertEquals("/a/b", path.toString());
    // The root has no parent, so getParent returns null.
    assertNull(new PathImpl("/").getParent());
  }
}
