package com.wellerix.cmf.cdhclient.common.hdfs;

/**
 * A file's permission, as a caller reads it from a FileStatus.
 */
public interface FsPermission {
  /**
   * @return the mode bits, such as 0755.
   */
  short toShort();
}
