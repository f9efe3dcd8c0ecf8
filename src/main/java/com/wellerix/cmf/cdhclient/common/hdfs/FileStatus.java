package com.wellerix.cmf.cdhclient.common.hdfs;

import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * The status of one file, directory or symlink in an fsimage.
 */
public class FileStatus {
  private final long length;
  private final boolean isDir;
  private final int replication;
  private final long blockSize;
  private final long modificationTime;
  private final long accessTime;
  private final FsPermission permission;
  private final String owner;
  private final String group;
  private final Path path;
  /**
   * The target of a symlink, null for files and directories.
   */
  private final Path symlink;
  private final long dsQuota;
  private final long nsQuota;
  private final Collection<FsXAttr> xAttrs;

  /**
   * Status of a file or a directory.
   * @param dsQuota the space quota in bytes.
   * @param nsQuota the namespace quota, a count of names.
   */
  public FileStatus(long length, boolean isDir, int replication, long blockSize,
                    long modificationTime, long accessTime, FsPermission permission, String owner,
                    String group, Path path, long dsQuota, long nsQuota,
                    Collection<FsXAttr> xAttrs) {
    this(length, isDir, replication, blockSize, modificationTime, accessTime, permission, owner,
        group, path, null, dsQuota, nsQuota, xAttrs);
  }

  /**
   * Status of a symlink: its sizes, times and quotas are 0 and it has no xattrs.
   */
  public FileStatus(Path path, Path symlink, FsPermission permission, String owner, String group) {
    this(0, false, 0, 0, 0, 0, permission, owner, group, path, symlink, 0, 0,
        ImmutableList.<FsXAttr>of());
  }

  private FileStatus(long length, boolean isDir, int replication, long blockSize,
                     long modificationTime, long accessTime, FsPermission permission,
                     String owner, String group, Path path, Path symlink, long dsQuota,
                     long nsQuota, Collection<FsXAttr> xAttrs) {
    this.length = length;
    this.isDir = isDir;
    this.replication = replication;
    this.blockSize = blockSize;
    this.modificationTime = modificationTime;
    this.accessTime = accessTime;
    this.permission = permission;
    this.owner = owner;
    this.group = group;
    this.path = path;
    this.symlink = symlink;
    this.dsQuota = dsQuota;
    this.nsQuota = nsQuota;
    this.xAttrs = xAttrs;
  }

  public long getLen() {
    return length;
  }

  public boolean isDir() {
    return isDir;
  }

  public int getReplication() {
    return replication;
  }

  public long getBlockSize() {
    return blockSize;
  }

  public long getModificationTime() {
    return modificationTime;
  }

  public long getAccessTime() {
    return accessTime;
  }

  public FsPermission getPermission() {
    return permission;
  }

  public String getOwner() {
    return owner;
  }

  public String getGroup() {
    return group;
  }

  public Path getPath() {
    return path;
  }

  public Path getSymlink() {
    return symlink;
  }

  public long getDsQuota() {
    return dsQuota;
  }

  public long getNsQuota() {
    return nsQuota;
  }

  public Collection<FsXAttr> getXAttrs() {
    return xAttrs;
  }
}
