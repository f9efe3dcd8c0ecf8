package com.wellerix.cmf.cdhclient.common.hdfs;

/**
 * A path in the file system, as a caller reads it from a FileStatus.
 */
public interface Path {
  /**
   * @return the last component of the path.
   */
  String getName();

  /**
   * @return the parent path, or null for the root.
   */
  Path getParent();
}
