package com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl;

import com.g1.dcg.activity.ActivityOutput;
import com.pb.spectrum.platform.server.common.file.DefaultTempFileSource;
import com.pb.spectrum.platform.server.common.file.TempFileSource;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A map of the output files for this activity.
 */
public class ActivityOutputImpl implements ActivityOutput {

  private TempFileSource fileSource;
  private Map files;
  
  /**
   * Constructor without an output directory.
   */
  public ActivityOutputImpl() {
    this (null);
  }
  
  
  /**
   * Constructor.
   * 
   * @param outputDir    The directory where new temp files are to be created.
   */
  public ActivityOutputImpl(File outputDir) {
    this.files = new HashMap();
    this.fileSource = new DefaultTempFileSource(outputDir);
  }

  
  public Map getFiles() {
    return this.files;
  }


  public File createTempFile(String prefix, String suffix)
      throws IOException {
    return this.fileSource.createTempFile(prefix, suffix);
  }


  public void registerOutput(String id, File file)
      throws IOException {
    if (id == null) {
      throw new IllegalArgumentException("Cannot register file with null id");
    }
    if (file == null) {
      throw new IllegalArgumentException("Cannot register null file");
    }
    this.files.put(id, file);
  }

}
