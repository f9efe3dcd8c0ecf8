package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;

/**
 * Receives the contents of an fsimage from an OfflineImageViewer: start first, then the image's
 * values and one visit per file, directory and symlink, and finish last.
 */
public interface OfflineImageVisitor {
  void start() throws IOException;

  void setLayoutVersion(int layoutVersion);

  void setLastTransactionId(long lastTransactionId);

  void setNamespaceId(int namespaceId);

  /**
   * @return true when each FileStatus should carry the inode's xattrs.
   */
  boolean fetchXAttrs();

  void visit(FileStatus status) throws IOException;

  /**
   * @param failed true when reading the image failed.
   */
  void finish(boolean failed) throws IOException;
}
