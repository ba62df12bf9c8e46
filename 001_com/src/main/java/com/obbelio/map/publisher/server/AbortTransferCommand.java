package com.obbelio.map.publisher.server;

import com.obbelio.servlets.Command;

import java.io.File;
import java.net.URLDecoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deletes the remote directory of an aborted workspace transfer.
 */
public class AbortTransferCommand implements Command , Runnable{
  private static Log log = LogFactory.getLog(AbortTransferCommand.class);

  private String remoteDir = null;
  private File transferDir = null;


	public boolean isReadyToCallExecute() {
		return true;
	}

	public void reset() {
	}

	public void run() {
		try {
			// get file path
			String dir = this.remoteDir;

			// if file path is not null delete file and dir
			if (dir != null) {
				File worDir = new File(URLDecoder.decode(dir,"utf-8"));
				if (worDir.exists() && UpdateFileReceiverHandler.isInside(transferDir, worDir)) {
					log.info("Transfer aborted for workspace in " + worDir + ".");

					File[] files = worDir.listFiles();

					long time = System.currentTimeMillis();
					for (int i = 0; i < files.length; i++) {
						while (!files[i].delete()) {
							// wait some time, maybe the file is opened
							if (System.currentTimeMillis() - time > 30000) {
								break;
							}
							Thread.sleep(1000);
						}
					}

					while (!worDir.delete()) {
						// wait some time, maybe the file is opened
						if (System.currentTimeMillis() - time > 30000) {
							break;
						}
						Thread.sleep(1000);
					}
				}
			}
		} catch (Exception e) {
			log.error("",e);
		}
	}

	/**
	 * runs the abort in a new thread
	 */
	public void execute() throws Exception {
		new Thread(this).start();
	}
  public void setRemoteDir(String remoteDir) {
    this.remoteDir = remoteDir;
  }
  public void setTransferDir(File transferDir) {
    this.transferDir = transferDir;
  }

}
