/*
 * Reads a multipart upload request and records the uploaded file, its name, a significant name and
 * a file encoding for a later import step. The request must be set with setMRequest before
 * execute, and the results are read back through the getters.
 */
package com.obbelio.map.db.imprt;

import com.obbelio.net.MultipartRequest;
import com.obbelio.net.UploadedFile;
import com.obbelio.servlets.Command;

import java.util.Enumeration;

/**
 * This command is used to upload the data file to import.
 *
 */

public class UploadDataFileCommand implements Command {
  private MultipartRequest mRequest = null;
  private UploadedFile uFile = null;
  private String fileName = null;
  private String significantName = null;
  private String fileEncoding = null;


  public UploadDataFileCommand() {
  }

  public void execute() throws Exception {

    // When several files are sent, each one overwrites the previous, so the last one enumerated is
    // kept. A file named "unknown", in any letter case, is treated as no upload and aborts
    // execute.
    for (Enumeration en = mRequest.getFileNames(); en.hasMoreElements(); ) {
      String name = (String) en.nextElement();

      uFile = mRequest.getFile(name);
      // The name's bytes, encoded in the platform default charset, are decoded again as UTF-8.
      this.fileName = new String(uFile.getUploadFilename().getBytes(),
          "UTF-8");

      if (fileName.equalsIgnoreCase("unknown"))
        throw new Exception("no.file.upload");
    }
    for (Enumeration en = mRequest.getParameterNames(); en.hasMoreElements(); ) {
      String name = (String) en.nextElement();

      if (name.equalsIgnoreCase("significantName")) {
        significantName = mRequest.getParameter(name);
        // A blank significantName falls back to the file name, which depends on the file loop
        // having run first. If the parameter is absent altogether, significantName stays null.
        if (significantName == null || significantName.trim().equals(""))
          significantName = fileName;
      }
      // The dEncoding value is stored exactly as sent and stays null if the parameter is missing.
      if (name.equalsIgnoreCase("dEncoding"))
        fileEncoding = mRequest.getParameter(name);
    }
  }

  public boolean isReadyToCallExecute() {
    if (mRequest != null)
      return true;
    else
      return false;
  }

  public void reset() {
  }

  public MultipartRequest getMRequest() {
    return mRequest;
  }

  public void setMRequest(MultipartRequest mRequest) {
    this.mRequest = mRequest;
  }

  public UploadedFile getUFile() {
    return uFile;
  }

  public String getFileName() {
    return fileName;
  }

  public String getSignificantName() {
    return significantName;
  }

  public String getFileEncoding() {
    return this.fileEncoding;
  }

}
