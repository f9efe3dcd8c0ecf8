/*
 * Prints an fsimage to standard output. main builds a CdhClientPBImageViewer over the file with
 * this visitor and a StringTableExtractorImpl, and the viewer pushes the image's values to the
 * setters and each inode's status to visit. finish records whether reading failed, and main turns
 * that into the exit code after go returns.
 */
package com.wellerix.cmf.example;

import com.google.common.base.Preconditions;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FsXAttr;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageVisitor;
import com.wellerix.cmf.common.StringTableExtractorImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.tools.offlineImageViewer.CdhClientPBImageViewer;

/**
 * Example: prints an fsimage, one line per file, directory and symlink, with its xattrs.
 * Usage: PrintFsImage FSIMAGE. Exits with 1 when the image cannot be read.
 */
public class PrintFsImage implements OfflineImageVisitor {
  /**
   * Set by finish and read by main only after go has returned.
   */
  private boolean failed;

  public static void main(String[] args) throws IOException {
    Preconditions.checkArgument(args.length == 1, "Usage: PrintFsImage FSIMAGE");
    PrintFsImage printer = new PrintFsImage();
    new CdhClientPBImageViewer(new Configuration(), args[0], printer,
        new StringTableExtractorImpl()).go();
    // An IOException from go, such as for a missing file, propagates out of main before this
    // check.
    if (printer.failed) {
      System.exit(1);
    }
  }

  @Override
  public void start() {
  }

  @Override
  public void setLayoutVersion(int layoutVersion) {
    System.out.println("layout version: " + layoutVersion);
  }

  @Override
  public void setLastTransactionId(long lastTransactionId) {
    System.out.println("last transaction id: " + lastTransactionId);
  }

  @Override
  public void setNamespaceId(int namespaceId) {
    System.out.println("namespace id: " + namespaceId);
  }

  @Override
  public boolean fetchXAttrs() {
    // Always asks for xattrs, so each printed line can list them.
    return true;
  }

  @Override
  public void visit(FileStatus s) {
    // A directory is tested first, then a non-null symlink target, and anything else prints as a
    // file.
    String kind = s.isDir() ? "dir" : s.getSymlink() != null ? "symlink" : "file";
    // %o prints the mode in octal without a leading zero, so mode 0640 appears as mode=640.
    StringBuilder line = new StringBuilder(String.format(
        "%s %s len=%d repl=%d mode=%o %s:%s nsQuota=%d dsQuota=%d", s.getPath(), kind,
        s.getLen(), s.getReplication(), s.getPermission().toShort(), s.getOwner(), s.getGroup(),
        s.getNsQuota(), s.getDsQuota()));
    if (s.getSymlink() != null) {
      line.append(" -> ").append(s.getSymlink());
    }
    for (FsXAttr x : s.getXAttrs()) {
      // The namespace is lowercased, so namespace USER and name color print as user.color; the
      // value bytes are decoded as UTF-8.
      line.append(String.format(" %s.%s=%s", x.getNameSpace().toLowerCase(), x.getName(),
          new String(x.getValue(), StandardCharsets.UTF_8)));
    }
    System.out.println(line);
  }

  @Override
  public void finish(boolean failed) {
    this.failed = failed;
    if (failed) {
      System.err.println("Reading the fsimage failed.");
    }
  }
}
