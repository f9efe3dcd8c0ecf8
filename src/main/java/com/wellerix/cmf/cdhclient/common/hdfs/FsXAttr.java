package com.wellerix.cmf.cdhclient.common.hdfs;

/**
 * An extended attribute of a file or directory.
 */
public class FsXAttr {
  private final String nameSpace;
  private final String name;
  private final byte[] value;

  /**
   * @param nameSpace the attribute's namespace, such as USER or TRUSTED.
   */
  public FsXAttr(String nameSpace, String name, byte[] value) {
    this.nameSpace = nameSpace;
    this.name = name;
    this.value = value;
  }

  public String getNameSpace() {
    return nameSpace;
  }

  public String getName() {
    return name;
  }

  public byte[] getValue() {
    return value;
  }
}
