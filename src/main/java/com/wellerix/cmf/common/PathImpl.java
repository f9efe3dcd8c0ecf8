/*
 * Wraps a Hadoop path behind the client-side Path interface. Name, URI, depth and string form are
 * passed straight through, and parents come back wrapped the same way.
 */
package com.wellerix.cmf.common;

import com.wellerix.cmf.cdhclient.common.hdfs.Path;

import java.net.URI;

public class PathImpl implements Path {
  private final org.apache.hadoop.fs.Path path;

  public PathImpl(String path) {
    this.path = new org.apache.hadoop.fs.Path(path);
  }

  public PathImpl(org.apache.hadoop.fs.Path path) {
    this.path = path;
  }

  @Override
  public String getName() {
    return path.getName();
  }

  @Override
  public Path getParent() {
    org.apache.hadoop.fs.Path parent = path.getParent();
    // The root path has no parent, so null is returned as is rather than wrapped.
    if(parent == null) {
      return null;
    } else {
      return new PathImpl(parent);
    }
  }

  public URI toUri() {
    return path.toUri();
  }

  public int depth() {
    return this.path.depth();
  }

  @Override
  public String toString() {
    return path.toString();
  }
}
