/*
 * Builds a small namespace in an in-process HDFS cluster, saves it once as a plain fsimage and
 * once compressed, and runs CdhClientPBImageViewer over the copies. A Recorder visitor logs the
 * order of calls and keeps each visited FileStatus by path. The tests compare the reported
 * statuses with the live file system, check that xattrs follow fetchXAttrs, and check the start,
 * visit and finish sequence for bad, corrupt and reused input. The static cluster and images are
 * set up once and shared by all tests, which write only to their own copies.
 */
package org.apache.hadoop.hdfs.tools.offlineImageViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FsXAttr;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageVisitor;
import com.wellerix.cmf.common.StringTableExtractorImpl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.HdfsConstants.SafeModeAction;
import org.apache.hadoop.hdfs.server.namenode.FSImageFormatProtobuf.SectionName;
import org.apache.hadoop.hdfs.server.namenode.FSImageTestUtil;
import org.apache.hadoop.hdfs.server.namenode.FSImageUtil;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.FileSummary;
import org.apache.hadoop.hdfs.server.namenode.NameNodeLayoutVersion;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the viewer on fsimages that an in-process NameNode saved. The plain image is also copied
 * to target/fsimage for the README's example.
 */
public class CdhClientPBImageViewerTest {
  private static MiniDFSCluster cluster;
  private static DistributedFileSystem fs;
  private static File image;
  private static File compressedImage;
  /**
   * Checkpoint transaction id of the plain image, taken before the compressed save moves it on.
   */
  private static long imageTxId;

  @BeforeClass
  public static void saveImages() throws Exception {
    Configuration conf = new Configuration();
    // The NameNode refuses block sizes below its configured minimum; 0 lets the 1024-byte block
    // size below pass.
    conf.setLong(DFSConfigKeys.DFS_NAMENODE_MIN_BLOCK_SIZE_KEY, 0);
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    fs = cluster.getFileSystem();

    Path file = new Path("/dir1/dir2/file");
    // Two blocks: 1024 + 476 bytes.
    try (FSDataOutputStream out = fs.create(file, true, 4096, (short) 1, 1024L)) {
      out.write(new byte[1500]);
    }
    fs.setOwner(file, "alice", "staff");
    fs.setPermission(file, new FsPermission((short) 0640));
    fs.setXAttr(file, "user.color", "red".getBytes(StandardCharsets.UTF_8));
    // Namespace quota 100 names and space quota 1L << 30 = 1073741824 bytes, both checked on /dir1
    // in the first test.
    fs.setQuota(new Path("/dir1"), 100, 1L << 30);
    // Symlink creation is refused until this static switch is on.
    FileSystem.enableSymlinks();
    fs.createSymlink(file, new Path("/dir1/link"), false);

    Path snapDir = new Path("/snapdir");
    fs.mkdirs(snapDir);
    fs.create(new Path(snapDir, "moved")).close();
    fs.create(new Path(snapDir, "gone")).close();
    // Snapshot s1 holds both files, so after the rename and delete below their old paths remain
    // only in the snapshot; the viewer must visit moved at its new path and neither file under
    // /snapdir.
    fs.allowSnapshot(snapDir);
    fs.createSnapshot(snapDir, "s1");
    fs.rename(new Path(snapDir, "moved"), new Path("/dir1/moved"));
    fs.delete(new Path(snapDir, "gone"), false);

    // The compression settings are set only after this save, so the first image is plain and the
    // second is written with DefaultCodec.
    image = saveImage(new File("target/fsimage"));
    imageTxId = cluster.getNamesystem().getFSImage().getMostRecentCheckpointTxId();
    cluster.getNameNode().getConf().setBoolean(DFSConfigKeys.DFS_IMAGE_COMPRESS_KEY, true);
    cluster.getNameNode().getConf().set(DFSConfigKeys.DFS_IMAGE_COMPRESSION_CODEC_KEY,
        DefaultCodec.class.getName());
    compressedImage = saveImage(new File("target/fsimage.compressed"));
  }

  private static File saveImage(File copy) throws IOException {
    // saveNamespace runs only in safe mode, so the save is wrapped in entering and leaving it.
    fs.setSafeMode(SafeModeAction.SAFEMODE_ENTER);
    fs.saveNamespace();
    fs.setSafeMode(SafeModeAction.SAFEMODE_LEAVE);
    // The newest image in the first storage directory is the one just saved; copying it out gives
    // the tests a fixed file.
    Files.copy(FSImageTestUtil.findLatestImageFile(
        cluster.getNamesystem().getFSImage().getStorage().getStorageDir(0)), copy);
    return copy;
  }

  @AfterClass
  public static void shutdown() {
    if (cluster != null) {
      cluster.shutdown();
    }
  }

  /**
   * Records, in order, what the viewer tells it.
   */
  private static class Recorder implements OfflineImageVisitor {
    /**
     * Every call in order: start, then one entry per visited path, then finish with its flag.
     */
    final List<String> events = Lists.newArrayList();
    /**
     * Keyed by path, so a path visited twice keeps only its last status; the first test compares
     * this map's size with the event count to catch that case.
     */
    final Map<String, FileStatus> statuses = Maps.newHashMap();
    final boolean fetchXAttrs;
    int layoutVersion;
    long lastTransactionId;
    int namespaceId;

    Recorder(boolean fetchXAttrs) {
      this.fetchXAttrs = fetchXAttrs;
    }

    @Override
    public void start() {
      events.add("start");
    }

    @Override
    public void setLayoutVersion(int layoutVersion) {
      this.layoutVersion = layoutVersion;
    }

    @Override
    public void setLastTransactionId(long lastTransactionId) {
      this.lastTransactionId = lastTransactionId;
    }

    @Override
    public void setNamespaceId(int namespaceId) {
      this.namespaceId = namespaceId;
    }

    @Override
    public boolean fetchXAttrs() {
      return fetchXAttrs;
    }

    @Override
    public void visit(FileStatus status) {
      events.add(status.getPath().toString());
      statuses.put(status.getPath().toString(), status);
    }

    @Override
    public void finish(boolean failed) {
      events.add("finish " + failed);
    }
  }

  /**
   * Each viewer gets its own Configuration and a fresh StringTableExtractorImpl.
   */
  private static CdhClientPBImageViewer viewer(File file, Recorder recorder) {
    return new CdhClientPBImageViewer(new Configuration(), file.getPath(), recorder,
        new StringTableExtractorImpl());
  }

  private static Recorder read(File file, boolean fetchXAttrs) throws IOException {
    Recorder recorder = new Recorder(fetchXAttrs);
    viewer(file, recorder).go();
    return recorder;
  }

  /** Every path of the live namespace below dir, dir included. */
  private static List<String> livePaths(Path dir) throws IOException {
    // The directory itself comes first, so the list for the root includes /, which the viewer must
    // also visit.
    List<String> paths = Lists.newArrayList(dir.toUri().getPath());
    for (org.apache.hadoop.fs.FileStatus s : fs.listStatus(dir)) {
      if (s.isDirectory()) {
        paths.addAll(livePaths(s.getPath()));
      } else {
        paths.add(s.getPath().toUri().getPath());
      }
    }
    return paths;
  }

  @Test
  public void visitsEachInodeOnceWithItsStatus() throws IOException {
    Recorder recorder = read(image, false);
    List<String> live = livePaths(new Path("/"));

    assertEquals("start", recorder.events.get(0));
    assertEquals("finish false", Iterables.getLast(recorder.events));
    // Dropping the first and last events leaves only the visits. Equal counts plus containsAll
    // mean that each live path was visited exactly once and nothing else was.
    List<String> visited = recorder.events.subList(1, recorder.events.size() - 1);
    assertEquals(live.size(), visited.size());
    assertEquals(live.size(), recorder.statuses.size());
    assertTrue(recorder.statuses.keySet().containsAll(live));

    for (String path : live) {
      FileStatus status = recorder.statuses.get(path);
      // getFileLinkStatus does not follow a symlink, so the link is compared with its own status
      // and not with its target's.
      org.apache.hadoop.fs.FileStatus expected = fs.getFileLinkStatus(new Path(path));
      assertEquals(path, expected.getPermission().toShort(), status.getPermission().toShort());
      assertEquals(path, expected.getOwner(), status.getOwner());
      assertEquals(path, expected.getGroup(), status.getGroup());
      // Only permission, owner, group and target are compared for a symlink, since the viewer's
      // symlink status has zero sizes and times.
      if (expected.isSymlink()) {
        assertEquals("/dir1/dir2/file", status.getSymlink().toString());
        continue;
      }
      assertNull(path, status.getSymlink());
      assertEquals(path, expected.isDirectory(), status.isDir());
      assertEquals(path, expected.getLen(), status.getLen());
      assertEquals(path, expected.getReplication(), status.getReplication());
      assertEquals(path, expected.getBlockSize(), status.getBlockSize());
      assertEquals(path, expected.getModificationTime(), status.getModificationTime());
      assertEquals(path, expected.getAccessTime(), status.getAccessTime());
    }

    FileStatus dir = recorder.statuses.get("/dir1");
    assertEquals(100, dir.getNsQuota());
    assertEquals(1L << 30, dir.getDsQuota());
  }

  @Test
  public void xAttrsArePassedOnlyWhenAsked() throws IOException {
    // Without fetchXAttrs the collection is empty rather than null.
    assertTrue(read(image, false).statuses.get("/dir1/dir2/file").getXAttrs().isEmpty());

    FsXAttr xAttr = Iterables.getOnlyElement(
        read(image, true).statuses.get("/dir1/dir2/file").getXAttrs());
    // The namespace comes back upper-case and the name without its user. prefix, as set from
    // user.color above.
    assertEquals("USER", xAttr.getNameSpace());
    assertEquals("color", xAttr.getName());
    assertArrayEquals("red".getBytes(StandardCharsets.UTF_8), xAttr.getValue());
  }

  @Test
  public void imageValuesReachTheVisitor() throws IOException {
    Recorder recorder = read(image, false);
    assertEquals(NameNodeLayoutVersion.CURRENT_LAYOUT_VERSION, recorder.layoutVersion);
    assertEquals(cluster.getNamesystem().getFSImage().getStorage().getNamespaceID(),
        recorder.namespaceId);
    // imageTxId was recorded for the plain image, which is why that image is read here.
    assertEquals(imageTxId, recorder.lastTransactionId);
  }

  @Test
  public void compressedImageReadsTheSame() throws IOException {
    try (RandomAccessFile file = new RandomAccessFile(compressedImage, "r")) {
      // Confirms from the file summary that the second image really uses DefaultCodec before the
      // two are compared.
      assertEquals(DefaultCodec.class.getName(), FSImageUtil.loadSummary(file).getCodec());
    }
    Recorder plain = read(image, true);
    Recorder compressed = read(compressedImage, true);
    // Same events in the same order as the plain image, with xattrs fetched.
    assertEquals(plain.events, compressed.events);
  }

  @Test
  public void renamedOutOfSnapshotIsVisitedUnderItsNewPath() throws IOException {
    Recorder recorder = read(image, false);
    assertTrue(recorder.statuses.containsKey("/dir1/moved"));
    // Both old paths under /snapdir now exist only in snapshot s1, so neither may be visited.
    assertFalse(recorder.statuses.containsKey("/snapdir/moved"));
    assertFalse(recorder.statuses.containsKey("/snapdir/gone"));
  }

  @Test
  public void secondGoVisitsTheInodesAgain() throws IOException {
    Recorder recorder = new Recorder(false);
    CdhClientPBImageViewer viewer = viewer(image, recorder);
    viewer.go();
    // A copy is kept because the list is cleared next; equal events show that a second go on the
    // same viewer gives the same result.
    List<String> first = Lists.newArrayList(recorder.events);
    recorder.events.clear();
    viewer.go();
    assertEquals(first, recorder.events);
  }

  @Test
  public void badInput() throws IOException {
    File notAnImage = new File("target/not-an-fsimage");
    Files.write("not an fsimage".getBytes(StandardCharsets.UTF_8), notAnImage);
    // A file that is not an image gives start and finish true with no visit, and go itself does
    // not throw.
    assertEquals(Lists.newArrayList("start", "finish true"), read(notAnImage, false).events);
    // A missing file, by contrast, makes go throw IOException.
    assertThrows(IOException.class, () -> read(new File("target/missing-fsimage"), false));
  }

  @Test
  public void corruptDirectorySectionFailsAndIsReadAgain() throws IOException {
    File corrupt = new File("target/fsimage.corrupt");
    Files.copy(image, corrupt);
    try (RandomAccessFile file = new RandomAccessFile(corrupt, "rw")) {
      for (FileSummary.Section s : FSImageUtil.loadSummary(file).getSectionsList()) {
        // Only the INODE_DIR section, located by its offset and length in the summary, is
        // overwritten, so the summary itself stays readable.
        if (SectionName.fromString(s.getName()) == SectionName.INODE_DIR) {
          byte[] garbage = new byte[(int) s.getLength()];
          Arrays.fill(garbage, (byte) 0xFF);
          file.seek(s.getOffset());
          file.write(garbage);
        }
      }
    }
    Recorder recorder = new Recorder(false);
    CdhClientPBImageViewer viewer = viewer(corrupt, recorder);
    viewer.go();
    // With the directory section unreadable, no inode is visited at all and finish reports
    // failure.
    assertEquals(Lists.newArrayList("start", "finish true"), recorder.events);

    // Restoring the file and calling go on the same viewer must give exactly a fresh read's
    // events, so the failed run leaves nothing behind.
    Files.copy(image, corrupt);
    recorder.events.clear();
    viewer.go();
    assertEquals(read(image, false).events, recorder.events);
  }
}
