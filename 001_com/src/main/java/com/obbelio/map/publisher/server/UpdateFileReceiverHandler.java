/*
 * Receives a gzip-compressed stream of files over HTTP and writes each file to a target directory.
 * The stream is a series of records. Each record starts with a line that only ends the loop if it
 * equals endTransfer, followed by lines for the directory, file name, byte length and
 * last-modified milliseconds. A further header line is read and ignored, and exactly length raw
 * bytes follow. Each file is written to a uniquely named temp file, given its timestamp, then
 * renamed or copied to its destination. A buzyTranferFile marker sits in the target directory
 * while the stream is processed. isReceiving reports whether data arrived in the last five
 * minutes.
 */
package com.obbelio.map.publisher.server;

import com.obbelio.net.OverHttpInputStreamHandler;
import com.obbelio.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateFileReceiverHandler extends OverHttpInputStreamHandler {
    private static Log log = LogFactory.getLog(UpdateFileReceiverHandler.class);
    /**
     * Refreshed after each block of file data is written; isReceiving compares it with
     * MAX_INACTIVE_TIME, 300000 ms.
     */
    private long lastAccess = System.currentTimeMillis();
    private static final long MAX_INACTIVE_TIME = 5 * 60 * 1000;
    
    
    public UpdateFileReceiverHandler() throws IOException {
        super();
    }
    
    /**
     * Reads one byte at a time so that no bytes beyond the line are consumed, leaving the file
     * data that follows the header in the stream. Decodes the line as UTF-8, and returns null at
     * end of stream, dropping any bytes read without a terminator.
     */
    public String readLine(InputStream is) throws IOException {
        int c;
        ByteArrayOutputStream baos= new ByteArrayOutputStream();
        
        while( (c=is.read()) != -1 ){
            // fin de ligne CR : on saute le LF qui suit; un LF seul (println hors de Windows) finit la ligne aussi
            if ( c == 13 || c == 10 ) {
                if ( c == 13 ) is.read();
                baos.close();
                return new String(baos.toByteArray(), "utf-8");
            }
            baos.write(c);
        }
        return null;
    }
    
    public void handleInputStream(InputStream is) {
        FileOutputStream fos = null;
        byte[] buf = new byte[10240];
        int n = 0;
        String line = null;
        String remoteDir = null;
        String fileName = null;
        long length = 0;
        long date = 0;
        long currentLength = 0;
        File file = null;
        File tempFile = null;
        File buzyTranferFile = null;
        // Root directory for temp files and for the publisherTemp upload directories, taken from a
        // handler attribute.
        File contextTempDir = (File)getAttribute("tempDir");
        GZIPInputStream gzin = null;
        
        try {
            gzin = new GZIPInputStream(is);
            
            while( (line = readLine(gzin)) != null  && !line.equals("endTransfer")) {
                //*************************************
                //chemin+filename+length+last-modified
                //*************************************
                remoteDir = readLine(gzin);
                fileName = readLine(gzin);
                // A missing or malformed number makes Long.parseLong throw, which the Throwable
                // handler below turns into a failed transfer.
                length = Long.parseLong(readLine(gzin));
                date = Long.parseLong(readLine(gzin));
                //end of header
                readLine(gzin);
                
                // ecris le fichier sur le disque
                if (remoteDir == null || fileName == null || date == 0) throw new IOException("invalid header parameters");
                
                file = new File(remoteDir, fileName);
                // For remoteDir .../publisherTemp/ws1 and file roads.tab at time 123, this gives
                // ws1.roads.tab.123 directly in the temp directory.
                tempFile = new File(contextTempDir, (new File(remoteDir)).getName() + "." + fileName + "." +  System.currentTimeMillis());
                // Requires remoteDir to lie under publisherTemp, the target file to lie inside
                // remoteDir and the temp file inside the temp directory. This rejects names such
                // as ../x.
                if (!isInside(new File(contextTempDir, "publisherTemp"), new File(remoteDir)) || !isInside(new File(remoteDir), file) || !isInside(contextTempDir, tempFile)) {
                    throw new IOException("invalid file " + file);
                }
                //on cree un fichier temporaire qui indique que le projet est en train de se faire update
                if (buzyTranferFile == null) {
                    // Created once per stream, in the directory of the first record. createNewFile
                    // fails if the marker already exists, so a second transfer into the same
                    // directory aborts.
                    File buzyFile = new File(remoteDir, "buzyTranferFile");
                    if (!buzyFile.createNewFile()) {
                        throw new IOException("unable to create file " + buzyFile);    
                    }
                    buzyTranferFile = buzyFile;
                }
                //on cree le fichier temporaire
                if (tempFile.exists() && !tempFile.delete()) {
                    throw new IOException("unable to reuse file " + tempFile);
                }
                if (!tempFile.createNewFile()) {
                    throw new IOException("unable to create file " + tempFile);
                }

                fos = new FileOutputStream(tempFile);
                
                try {
                    currentLength = 0;
                    //on ecrit le fichier
                    while(currentLength < length) {
                        // Reads no more than the remaining byte count so the next record's header
                        // is never consumed. For length 25000 and a 10240-byte buffer, the reads
                        // are 10240, 10240 and 4520.
                        n = gzin.read(buf, 0, (int)Math.min(length-currentLength, buf.length));
                        if (n == -1)  throw new IOException("InputStream unavailable before expected file length");
                        fos.write(buf, 0, n);
                        currentLength += n;
                        lastAccess = System.currentTimeMillis();
                        Thread.yield();
                    }
                } finally {
                    fos.close();
                }
                
                // The timestamp is set on the temp file before the move, so the destination keeps
                // the sender's last-modified time.
                if (!tempFile.setLastModified(date)) {
                    throw new IOException("unable to set last modified on file " + file);    
                }
                if (!tempFile.renameTo(file)) {
                	try {
                		// si le renameTo échoue, on passe par la copie
                		FileUtil.copyFile(tempFile, file);
                		tempFile.delete();
                	} catch (Exception e) {
                		log.error("",e);
                        throw new IOException("unable to rename the file " + tempFile + " to " + file+".");
                	}
                }
            }
            
        } catch (Throwable e) {
            // Any failure deletes the partial temp file if it is inside the temp directory, then
            // rethrows as IllegalStateException. Files from earlier records stay in place.
            log.error("", e);
            try {
                if (tempFile != null && isInside(contextTempDir, tempFile)) {
                    tempFile.delete();
                }
            } catch (IOException ioe) {
                // ignore
            }
            throw new IllegalStateException("file transfer failed", e);
        } finally {
            // on delete le fichier temporaire qui indique la transmission des fichiers.
            if (buzyTranferFile != null) {
                // The marker is removed whether the transfer succeeded or failed.
                buzyTranferFile.delete();
            }
            try {
                if (gzin != null) {
                    gzin.close();
                }
                is.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
    
    public static boolean isInside(File base, File f) throws IOException {
        // A null base is treated as the current working directory.
        String basePath = (base != null ? base : new File("")).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return f.getCanonicalPath().startsWith(basePath);
    }
    
    public boolean isReceiving() {
        if (System.currentTimeMillis()-lastAccess > MAX_INACTIVE_TIME) {
            return false;
        }
        return true;
    }
}
