package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;

/**
 * Reads an fsimage file and hands what it holds to an OfflineImageVisitor.
 */
public interface OfflineImageViewer {
  void go() throws IOException;
}
