package org.apache.hadoop.hdfs.tools.offlineImageViewer;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.server.namenode.FSImageUtil;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto;

/**
 * Creates input streams over single sections of an FSImage file, wrapped for
 * the image's compression codec, so consumers can read the section content.
 */
public class SectionInputStreamFactory {
  /**
   * Supplies the settings used to set up the image's compression codec.
   */
  private final Configuration configuration;

  public SectionInputStreamFactory(Configuration configuration) {
    this.configuration = configuration;
  }

  /**
   * Seeks the shared file position to the section offset, so only the most recently created stream
   * reads correct data. Interleaving two section streams would mix their bytes.
   */
  public InputStream createSectionInputStream(FsImageProto.FileSummary summary, FsImageProto.FileSummary.Section s, FileInputStream fin) throws IOException {
    fin.getChannel().position(s.getOffset());
    // The limit ends the stream at the section boundary, which the read-until-null loops depend
    // on. The codec comes from the image summary.
    return FSImageUtil.wrapInputStreamForCompression(configuration,
            summary.getCodec(), new BufferedInputStream(ByteStreams.limit(fin, s.getLength())));
  }
}
