/*
 * Keeps the string table that an fsimage's permissions and xattrs refer to by number, and decodes
 * them through Hadoop's FSImageFormatPBINode.Loader. loadStringTable must run first, because both
 * load methods read the table it stores, and a later call replaces that table.
 */
package com.wellerix.cmf.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.server.namenode.FSImageFormatPBINode;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto;
import org.apache.hadoop.hdfs.server.namenode.SerialNumberManager;

/**
 * Reads the fsimage's STRING_TABLE section and decodes permissions and xattrs against it with
 * Hadoop's own loader calls.
 */
public class StringTableExtractorImpl implements StringTableExtractor {
  private SerialNumberManager.StringTable stringTable;

  @Override
  public void loadStringTable(InputStream in) throws IOException {
    // Reading is sequential: the stream must sit at the start of the STRING_TABLE section, and the
    // reads below leave it just past the last entry.
    FsImageProto.StringTableSection s = FsImageProto.StringTableSection.parseDelimitedFrom(in);
    stringTable = SerialNumberManager.newStringTable(s.getNumEntry(), s.getMaskBits());
    // One length-delimited Entry follows the header for each of numEntry ids, and each id is
    // mapped to its string.
    for (int i = 0; i < s.getNumEntry(); ++i) {
      FsImageProto.StringTableSection.Entry e =
          FsImageProto.StringTableSection.Entry.parseDelimitedFrom(in);
      stringTable.put(e.getId(), e.getStr());
    }
  }

  @Override
  public List<XAttr> loadXAttr(FsImageProto.INodeSection.XAttrFeatureProto xAttrFeature) {
    return FSImageFormatPBINode.Loader.loadXAttrs(xAttrFeature, stringTable);
  }

  @Override
  public PermissionStatus loadPermissionStatus(long permission) {
    return FSImageFormatPBINode.Loader.loadPermission(permission, stringTable);
  }
}
