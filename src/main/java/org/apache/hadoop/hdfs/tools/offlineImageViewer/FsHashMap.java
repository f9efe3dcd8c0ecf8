/*
 * Keeps an in-memory map from inode id to its name and parent link, so any inode's full path can
 * be rebuilt by walking up to the root. The init method reads the image three times through
 * SectionInputStreamFactory: the inode section creates one entry per inode, the reference section
 * records referred ids in order, and directory entries set each child's parent. buildPathFromRoot
 * depends on init having finished; before that the map is null. A path is only returned when the
 * upward walk ends at the root inode.
 */
package org.apache.hadoop.hdfs.tools.offlineImageViewer;

import com.google.common.collect.Lists;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.hdfs.server.namenode.FSImageFormatProtobuf;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.FileSummary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds {@link org.apache.hadoop.hdfs.server.namenode.FSDirectory} representation in memory to perform O(1) parent searches
 * in order to build the path from the root node.
 *
 */
public class FsHashMap {
  private final SectionInputStreamFactory sectionInputStreamFactory;

  private static final Logger LOG = LoggerFactory.getLogger(FsHashMap.class);

  /**
   * Holds -1 until init finds the inode with an empty name, which is taken as the root.
   */
  private long rootNodeId = -1;

  /**
   * Reassigned for each inode section that init reads.
   */
  private HashMap<Long, FsEntry> data;

  public FsHashMap(SectionInputStreamFactory sectionInputStreamFactory) {
    this.sectionInputStreamFactory = sectionInputStreamFactory;
  }

  /**
   * The three passes must run in this order. Entries must exist before references resolve to them,
   * and both before directory entries link parents. An IOException is logged and thrown, so the
   * caller reports the failure and builds the map again on its next run.
   */
  public void init(FileSummary summary, FileInputStream fin) throws IOException {
    try {
      LOG.info("FS information parsing started.\nProcessing INode section");
      for (FileSummary.Section s : summary.getSectionsList()) {
        if (FSImageFormatProtobuf.SectionName.fromString(s.getName()) !=
                FSImageFormatProtobuf.SectionName.INODE) {
          continue;
        }
        InputStream in = sectionInputStreamFactory.createSectionInputStream(summary, s, fin);

        FsImageProto.INodeSection inodes = FsImageProto.INodeSection.parseDelimitedFrom(in);

        long numberOfInodes = inodes.getNumInodes();
        LOG.info("INodes in the fsimage: " + numberOfInodes);

        // The inode count from the section header is cast to int and used as the initial capacity.
        data = new HashMap<>((int) numberOfInodes);

        for (int i = 0; i < numberOfInodes; ++i) {
          FsImageProto.INodeSection.INode p = FsImageProto.INodeSection.INode.parseDelimitedFrom(in);

          if (p.getName().size() == 0) {
            rootNodeId = p.getId();
          }

          data.put(p.getId(), new FsEntry(p.getId(), p.getName().toByteArray()));
        }
      }

      LOG.info("Processing INodeReference section");
      // Directory entries point at reference children by position, so this list keeps the referred
      // ids in the order they appear in the stream.
      List<Long> inodesFromRefs = Lists.newArrayList();
      for (FileSummary.Section s : summary.getSectionsList()) {
        if (FSImageFormatProtobuf.SectionName.fromString(s.getName()) !=
                FSImageFormatProtobuf.SectionName.INODE_REFERENCE) {
          continue;
        }

        InputStream in = sectionInputStreamFactory.createSectionInputStream(summary, s, fin);
        while (true) {
          FsImageProto.INodeReferenceSection.INodeReference e = FsImageProto.INodeReferenceSection.INodeReference
                  .parseDelimitedFrom(in);
          // parseDelimitedFrom returns null at the end of the section stream, which ends the loop.
          if (e == null) {
            break;
          }

          inodesFromRefs.add(e.getReferredId());
        }
      }

      LOG.info("Processing INodeDirectory section");
      for (FileSummary.Section s : summary.getSectionsList()) {
        if (FSImageFormatProtobuf.SectionName.fromString(s.getName()) !=
                FSImageFormatProtobuf.SectionName.INODE_DIR) {
          continue;
        }

        InputStream in = sectionInputStreamFactory.createSectionInputStream(summary, s, fin);
        while (true) {
          FsImageProto.INodeDirectorySection.DirEntry e = FsImageProto.INodeDirectorySection.DirEntry
                  .parseDelimitedFrom(in);

          if (e == null) {
            break;
          }

          FsEntry parent = data.get(e.getParent());
          // When the parent id is unknown, all of that entry's children keep a null parent, so no
          // path is built for them.
          if (parent == null) {
            LOG.warn("No parent found with id: " + e.getParent());
            continue;
          }

          for (int i = 0; i < e.getChildrenCount(); i++) {
            long childId = e.getChildren(i);
            FsEntry child = data.get(childId);
            if (child != null) {
              child.setParent(parent);
            } else {
              LOG.info("No child found with id: " + childId);
            }
          }

          for (int i = 0; i < e.getRefChildrenCount(); i++) {
            // Each ref child value is an index into the reference list; for example, a value of 2
            // picks the referred id of the third reference read.
            long childId = inodesFromRefs.get(e.getRefChildren(i));
            FsEntry child = data.get(childId);
            if (child != null) {
              child.setParent(parent);
            } else {
              LOG.info("No child from reference found with id: " + childId);
            }
          }
        }
      }
      LOG.info("FS information parsing done.");

    } catch (IOException e) {
      LOG.error("Error occurred during FS information parsing.", e);
      throw e;
    }
  }

  /**
   * The root returns "/". Unknown ids and entries whose parent chain does not end at the root
   * return null.
   */
  public String buildPathFromRoot(FsImageProto.INodeSection.INode p) {
    long id = p.getId();
    if (id == rootNodeId) {
      return "/";
    }

    FsEntry entry = data.get(id);
    if (entry == null) {
      return null;
    }

    List<String> path = new ArrayList<>();
    // Stays -1 when the entry has no parent, so an orphan entry fails the root check unless the
    // root was never found.
    long rootId = -1;
    path.add(entry.getName());

    while (entry.getParent() != null) {
      entry = entry.getParent();
      path.add(entry.getName());
      rootId = entry.getId();
    }

    if(rootId != rootNodeId) {
      // Not full path
      return null;
    }
    // The root's empty name becomes the leading slash; for a root child "a" with grandchild "b",
    // the list ["b", "a", ""] is reversed and joined as "/a/b".
    return Lists.reverse(path).stream().collect(Collectors.joining("/"));
  }


  /**
   * Names are kept as raw bytes and decoded on each getName call, and equality and hashing use the
   * id alone.
   */
  private class FsEntry {
    private long id;
    private byte[] name;
    private FsEntry parent;

    public FsEntry(long id, byte[] name) {
      this.id = id;
      this.name = name;
    }

    public long getId() {
      return id;
    }

    public String getName() {
      // fsimage names are UTF-8 bytes.
      return new String(name, StandardCharsets.UTF_8);
    }

    public FsEntry getParent() {
      return parent;
    }

    public void setParent(FsEntry parent) {
      this.parent = parent;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      FsEntry fsEntry = (FsEntry) o;

      return id == fsEntry.id;

    }

    @Override
    public int hashCode() {
      return Long.hashCode(id);
    }
  }
}
