/*
 * Declares how a string table is read from an fsimage stream and then used to turn packed
 * permission longs and xattr protos into Hadoop objects. The viewer feeds it the string table
 * section before any inode section.
 */
package com.wellerix.cmf.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto;

public interface StringTableExtractor {
  void loadStringTable(InputStream in) throws IOException;

  List<XAttr> loadXAttr(FsImageProto.INodeSection.XAttrFeatureProto xAttrFeature);

  PermissionStatus loadPermissionStatus(long permission);
}
