/*
 * Streams a list of local files to the server as one gzip-compressed stream that travels over HTTP
 * through OverHttpOutputStream. For each file it writes a text header bracketed by beginHeader and
 * endHeader: the remote directory, the file name, the size and the last-modified time. The raw
 * bytes follow, and an endTransfer line closes the stream after the last file. Before execute
 * runs, the caller must call setFiles and setPublisherProgress, and the context must hold
 * remoteDir and applet. interruptAction only sets a flag, which the copy loop checks after each
 * buffer it writes.
 */
package com.obbelio.map.publisher.client.actions;

import com.obbelio.map.publisher.client.PublisherProgress;
import com.obbelio.net.OverHttpOutputStream;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public class SendFilesAction extends AbstractAction implements InterruptableAction {
	private File[] files = null;

	private PublisherProgress pp = null;
	
	private boolean interrupted = false;
	
	public void execute() throws Exception {
		sendFiles();
	}
	
	public void setFiles(File[] files) {
		this.files = files;
	}

	public void setPublisherProgress(PublisherProgress pp) {
		this.pp = pp;
	}

	protected void sendFiles() throws IOException {
		String remoteDir = (String) context.getAttribute("remoteDir");
		Applet applet = (Applet) context.getAttribute("applet");
		long length = 0;
		OutputStream out = null;
		PrintWriter ps = null;
		OutputStreamWriter osw = null;
		byte[] buf = new byte[1024];
		int n = 0;
		try {
			URL toURL = new URL(applet.getDocumentBase(), "servlet/com.obbelio.net.OverHttpInputStreamServlet");
			out = new OverHttpOutputStream(toURL, "com.obbelio.map.publisher.server.UpdateFileReceiverHandler");
			GZIPOutputStream gzout = new GZIPOutputStream(out);
			ps = new PrintWriter(new OutputStreamWriter(gzout,"UTF8"));
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				pp.setFileName(file.getName());
				ps.println("beginHeader");
				ps.println(""+remoteDir);
				ps.println(""+file.getName());
				ps.println(""+file.length());
				ps.println(""+Long.toString(file.lastModified()));
				ps.println("endHeader");
				// The PrintWriter buffers text, so it must be flushed before raw bytes go straight
				// to gzout; without this the header would land after the file data.
				ps.flush();
				FileInputStream fis = new FileInputStream(file);
				try {
					while ((n = fis.read(buf)) > -1) {
						gzout.write(buf, 0, n);
						// length accumulates across all files, so progress reports the total bytes
						// sent so far. For example, it is 1500 after a 1000-byte file and the
						// first 500 bytes of the next.
						length += n;
						pp.setCurrentLength(length);
						// The check follows each write, so an interrupt takes effect at the next
						// buffer; the exception still passes through both finally blocks, which
						// close the file and the stream.
						if(interrupted){
							throw new InterruptedIOException("File transfer interrupted");
						}
					}
				} finally {
					fis.close();
				}
			}
			ps.println("endTransfer");
			ps.flush();
			// finish writes the gzip trailer without closing the underlying stream, and it must
			// run before out.flush so the server receives complete compressed data.
			gzout.finish();
			out.flush();
		} finally {
			out.close();
		}
	}

	public void interruptAction() {
		interrupted = true;
	}
}
