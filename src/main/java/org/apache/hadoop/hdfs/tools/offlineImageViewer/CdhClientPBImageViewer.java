/*
 * Reads a protobuf fsimage file and reports every file, directory and symlink it can place under
 * the root to an OfflineImageVisitor as a FileStatus. On the first call to go, FsHashMap is built
 * from the inode, reference and directory sections so each inode's full path can be found. The
 * string table is loaded into the StringTableExtractor before inodes are visited, so permissions
 * and xattrs resolve. Each inode with a full path is then turned into a FileStatus and visited.
 * Later calls reuse the map and string table and only walk the inode sections again.
 */
package org.apache.hadoop.hdfs.tools.offlineImageViewer;

import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FsXAttr;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageViewer;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageVisitor;
import com.wellerix.cmf.common.FsPermissionImpl;
import com.wellerix.cmf.common.PathImpl;
import com.wellerix.cmf.common.StringTableExtractor;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.protocol.proto.HdfsProtos;
import org.apache.hadoop.hdfs.server.namenode.FSImageFormatProtobuf;
import org.apache.hadoop.hdfs.server.namenode.FSImageUtil;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.FileSummary;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdhClientPBImageViewer implements OfflineImageViewer {
  private static final Logger LOG = LoggerFactory.getLogger(CdhClientPBImageViewer.class);

  private final SectionInputStreamFactory sectionInputStreamFactory;
  private final FsHashMap fsHashMap;
  private final OfflineImageVisitor visitor;
  private final String inputFile;
  private final StringTableExtractor stringTableExtractor;
  /**
   * Cleared after the first successful run, so the tree map, string table and namespace info are
   * loaded once per viewer and not again on later runs.
   */
  private boolean initialPhase = true;

  public CdhClientPBImageViewer(Configuration conf, String inputFile, OfflineImageVisitor visitor, StringTableExtractor stringTableExtractor) {
    Preconditions.checkNotNull(stringTableExtractor);
    sectionInputStreamFactory = new SectionInputStreamFactory(conf);
    this.inputFile = inputFile;
    this.visitor = visitor;
    this.stringTableExtractor = stringTableExtractor;
    this.fsHashMap = new FsHashMap(sectionInputStreamFactory);
  }

  public void go() throws IOException {
    boolean success = false;
    // The file is opened before the try block, so a missing file throws to the caller without
    // visitor.start or finish being called.
    RandomAccessFile file = new RandomAccessFile(new File(inputFile), "r");
    FileInputStream fin = null;
    try {
      visitor.start();

      if (!FSImageUtil.checkFileFormat(file)) {
        throw new IOException("Unrecognized FSImage");
      }

      FileSummary summary = FSImageUtil.loadSummary(file);
      visitor.setLayoutVersion(summary.getLayoutVersion());

      // This stream shares the file descriptor, so each section read repositions the same
      // underlying file.
      fin = new FileInputStream(file.getFD());
      List<FileSummary.Section> sections = Lists.newArrayList(summary.getSectionsList());
      // Sorting puts the string table ahead of the inode section, so permission lookups work when
      // inodes are visited.
      sortSections(sections);

      Runtime rt = Runtime.getRuntime();
      // The forced gc only runs when debug logging is on, so the memory figure reflects live data
      // around the tree build.
      if (LOG.isDebugEnabled()) {
        System.gc();
        LOG.debug("Memory usage before reading tree: {}MB",
                (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
      }

      // The map holds parent links for the whole tree and is built only on the first run; a failed
      // first run leaves the flag set, so the next run builds it again.
      if (initialPhase) {
        fsHashMap.init(summary, fin);
      }

      if (LOG.isDebugEnabled()) {
        System.gc();
        LOG.debug("Memory usage after reading tree: {}MB",
                (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
      }

      processSections(sections, summary, fin);
      success = true;
      initialPhase = false;
    } catch (Throwable t) {
      LOG.error("There was a problem reading fsimage: ", t);
    } finally {
      visitor.finish(!success);
      IOUtils.cleanup(null, fin);
      IOUtils.cleanup(null, file);
    }
  }

  /**
   * Opens a stream for each section in sorted order. On the first run the string table, inode and
   * namespace info sections are handled and every other section is skipped. Later runs only handle
   * inode sections.
   */
  private void processSections(List<FileSummary.Section> sections, FileSummary summary, FileInputStream fin) throws IOException {
    for (FileSummary.Section s : sections) {
      InputStream sin = sectionInputStreamFactory.createSectionInputStream(summary, s, fin);
      if (initialPhase) {
        LOG.debug("Processing section: {}", s.getName());
        switch (FSImageFormatProtobuf.SectionName.fromString(s.getName())) {
          case STRING_TABLE:
            stringTableExtractor.loadStringTable(sin);
            break;
          case INODE:
            loadINodeSection(sin);
            break;
          case NS_INFO:
            loadNsInfoSection(sin);
            break;
          default:
            break;
        }
      } else {
        if (FSImageFormatProtobuf.SectionName.INODE.equals(FSImageFormatProtobuf.SectionName.fromString(s.getName()))) {
          loadINodeSection(sin);
        }
      }
    }
  }

  /**
   * Orders the sections so that the string table comes first, followed by the
   * inode directory, inode and snapshot sections; all other sections follow.
   * @param sections The whole list of sections in the fsimage.
   */
  private void sortSections(List<FileSummary.Section> sections) {
    // Higher weight sorts earlier: STRING_TABLE 10, INODE_DIR 9, INODE 8, SNAPSHOT 7, and every
    // other section gets 0.
    final Map<String, Integer> priority = ImmutableMap.of(
        FSImageFormatProtobuf.SectionName.STRING_TABLE.name(), 10,
        FSImageFormatProtobuf.SectionName.INODE_DIR.name(), 9,
        FSImageFormatProtobuf.SectionName.INODE.name(), 8,
        FSImageFormatProtobuf.SectionName.SNAPSHOT.name(), 7
    );

    Collections.sort(sections, new Comparator<FileSummary.Section>() {
      @Override
      public int compare(FileSummary.Section s1, FileSummary.Section s2) {
        String n1 = s1.getName();
        String n2 = s2.getName();

        int w1 = priority.containsKey(n1)?priority.get(n1):0;
        int w2 = priority.containsKey(n2)?priority.get(n2):0;

        // Subtracting w1 from w2 sorts the weights in descending order. Collections.sort is
        // stable, so sections with equal weight keep their order from the summary.
        return w2 - w1;
      }
    });
  }

  /**
   * Length is the sum of the block sizes, so a file with blocks of 128 and 10 bytes reports 138,
   * and a file with no blocks reports 0.
   */
  private long getFileSize(FsImageProto.INodeSection.INodeFile f) {
    long size = 0;
    for (HdfsProtos.BlockProto p : f.getBlocksList()) {
      size += p.getNumBytes();
    }
    return size;
  }

  /**
   * Converts Hadoop xattrs into FsXAttr, with the namespace taken as its enum name. A null
   * collection yields an empty list.
   */
  private Collection<FsXAttr> extractXattrs(Collection<XAttr> xAttrs) {
    if (xAttrs == null) {
      return ImmutableList.of();
    }

    ImmutableList.Builder<FsXAttr> fsXAttrs = ImmutableList.builder();
    for (XAttr xAttr : xAttrs) {
      fsXAttrs.add(new FsXAttr(xAttr.getNameSpace().name(), xAttr.getName(), xAttr.getValue()));
    }
    return fsXAttrs.build();
  }

  /**
   * Builds a FileStatus for a file, directory or symlink inode, resolving owner, group and
   * permission bits through the string table, and hands it to the visitor. Xattrs are only looked
   * up when the visitor asks for them. Any other inode type returns without a visit.
   */
  private void visitINode(FsImageProto.INodeSection.INode inode, String path) throws IOException {
    Collection<FsXAttr> xAttrs = ImmutableList.of();
    FileStatus status;
    switch (inode.getType()) {
      case FILE: {
        FsImageProto.INodeSection.INodeFile f = inode.getFile();
        PermissionStatus p = stringTableExtractor.loadPermissionStatus(f.getPermission());
        if (visitor.fetchXAttrs()) {
          xAttrs = extractXattrs(stringTableExtractor.loadXAttr(f.getXAttrs()));
        }

        status = new FileStatus(
            getFileSize(f), // length
            false, // isDir
            f.getReplication(), // replication
            f.getPreferredBlockSize(), // blocksize
            f.getModificationTime(), // modification_time
            f.getAccessTime(), // access_time
            new FsPermissionImpl(p.getPermission()), // permission
            p.getUserName(), // owner
            p.getGroupName(), // group
            new PathImpl(path),
            0,
            0,
            xAttrs
        );
        break;
      }
      case DIRECTORY: {
        FsImageProto.INodeSection.INodeDirectory d = inode.getDirectory();
        PermissionStatus p = stringTableExtractor.loadPermissionStatus(d.getPermission());
        if (visitor.fetchXAttrs()) {
          xAttrs = extractXattrs(stringTableExtractor.loadXAttr(d.getXAttrs()));
        }

        // Directories report zero length, replication, block size and access time, but carry their
        // space and namespace quotas.
        status = new FileStatus(
            0, // length
            true, // isDir
            0, // replication
            0L, // blocksize
            d.getModificationTime(), // modification_time
            0, // access_time
            new FsPermissionImpl(p.getPermission()), // permission
            p.getUserName(), // owner
            p.getGroupName(), // group
            new PathImpl(path),
            d.getDsQuota(),
            d.getNsQuota(),
            xAttrs
        );
        break;
      }
      case SYMLINK: {
        FsImageProto.INodeSection.INodeSymlink s = inode.getSymlink();
        PermissionStatus p = stringTableExtractor.loadPermissionStatus(s.getPermission());
        String targetPath = s.getTarget().toStringUtf8();
        // An empty symlink target is reported as the root path.
        if (targetPath.isEmpty()) {
          targetPath = "/";
        }

        // Symlinks are built with the shorter constructor and never carry xattrs.
        status = new FileStatus(
            new PathImpl(path),
            new PathImpl(targetPath),
            new FsPermissionImpl(p.getPermission()),
            p.getUserName(), // owner
            p.getGroupName()); // group
        break;
      }
      default: {
        return;
      }
    }
    visitor.visit(status);
  }

  /**
   * The section starts with a header giving the inode count, followed by exactly that many
   * length-delimited inodes.
   */
  private void loadINodeSection(InputStream in) throws IOException {
    FsImageProto.INodeSection s = FsImageProto.INodeSection.parseDelimitedFrom(in);
    for (int i = 0; i < s.getNumInodes(); ++i) {
      FsImageProto.INodeSection.INode p = FsImageProto.INodeSection.INode.parseDelimitedFrom(in);
      String path = fsHashMap.buildPathFromRoot(p);
      // Inodes that FsHashMap cannot trace back to the root are skipped and never reach the
      // visitor.
      if (path != null) {
        visitINode(p, path);
      }
    }
  }

  /**
   * Passes the last transaction id and namespace id of the image to the visitor.
   */
  private void loadNsInfoSection(InputStream is) throws IOException {
    FsImageProto.NameSystemSection s = FsImageProto.NameSystemSection
            .parseDelimitedFrom(is);
    visitor.setLastTransactionId(s.getTransactionId());
    visitor.setNamespaceId(s.getNamespaceId());
  }
}
