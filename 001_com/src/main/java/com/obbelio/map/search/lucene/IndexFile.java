/*
 * Represents a folder or file used by the index queue as a File subclass, with helpers to create,
 * move, clear and annotate files. Factory methods build instances under a parent, and moves copy
 * the bytes and then delete the source. Unique names add the current millisecond time. addProperty
 * and getProperty treat the file as key=value text lines. I/O errors are logged at debug level and
 * swallowed, so callers get a File object whether or not the disk operation succeeded.
 */
package com.obbelio.map.search.lucene;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class IndexFile extends File {
    
    private static final Log log = LogFactory.getLog(IndexQueueManager.class);
    
    /**
     * Creates the parent folders but not the subfolder itself; the String overload below creates
     * nothing on disk.
     */
    static IndexFile createFolder(File parentFolder, String subFolderName) {
        parentFolder.mkdirs();
        return new IndexFile(parentFolder, subFolderName);
    }
    
    static IndexFile createFolder(String parentFolderName, String subFolderName) {
        File parentFolder = new File(parentFolderName);
        return new IndexFile(parentFolder, subFolderName);
    }
    
    IndexFile makeSubFolder(String subFolderName) {
        IndexFile folder = new IndexFile(this, subFolderName);
        folder.mkdirs();
        return folder;
    }
    
    /**
     * The destination keeps the source's name, and FileOutputStream overwrites any file already
     * there with that name.
     */
    File moveFile(File fileToMove) {
        File inProgressFile = new File(this, fileToMove.getName());
        copyFile(fileToMove, inProgressFile);
        fileToMove.delete();
        return inProgressFile;
    }
    
    /**
     * The suffix is added twice, here and again in createFileUnique, so "proj" becomes
     * "proj_<millis>_<millis>".
     */
    IndexFile moveFileUnique(File fileToMove) {
        
        String queueFileName = generateUniqueName(fileToMove.getName());
        
        IndexFile inProgressFile = createFileUnique(queueFileName);
        copyFile(fileToMove, inProgressFile);
        fileToMove.delete();
        return inProgressFile;
        
    }
    
    /**
     * createNewFile leaves an existing file untouched, and any IOException is only logged.
     */
    IndexFile createFileUnique(String fileToCreate) {
        
        String queueFileName = generateUniqueName(fileToCreate);
        
        IndexFile inProgressFile = new IndexFile(this, queueFileName);
        try {
            inProgressFile.createNewFile();
        } catch(IOException ex) { log.debug("IndexFile.creteFileUnique", ex);}
        return inProgressFile;
        
    }
    
    IndexFile getFile(String fileName) {
        return new IndexFile(this, fileName);
    }
    
    private IndexFile(File parentFolder, String subFolderName) {
        super(parentFolder, subFolderName);
        
    }
    
    private static void copyFile(File fromFile, File toFile) {
        try (InputStream in = new FileInputStream(fromFile); OutputStream out = new FileOutputStream(toFile)) {
            
            byte[] buf = new byte[1024];
            int len;
            
            // read returns -1 at end of stream, which stops the loop; try-with-resources closes
            // both streams even on error.
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            
        } catch (Exception ex) {log.debug("", ex);}
        
    }
    
    IndexFile createFile(String fileName) {
        IndexFile newFile = getFile(fileName);
        try {
            newFile.createNewFile();
        } catch(java.io.IOException ex) {
            log.debug("IndexFolder", ex);
        }
        return newFile;
    }
    
    /**
     * Unlike the instance createFile, this creates nothing on disk.
     */
    static IndexFile createFile(File parentFolder, String subFolderName) {
        return new IndexFile(parentFolder, subFolderName);
    }
    
    void clear() {
        remove(this);
    }
    
    /**
     * Children are deleted first because File.delete fails on a non-empty directory; listFiles
     * returns null for a plain file, and then only the target itself is deleted.
     */
    private static void remove(File targetDirectory) {
        File[] files = targetDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    remove(file);
                }
                else {
                    file.delete();
                }
            }
        }
        targetDirectory.delete();
    }
    
    /**
     * For example, "proj" becomes "proj_<millis>"; two calls in the same millisecond produce the
     * same name.
     */
    private String generateUniqueName(String projectKey) {
        return new String(projectKey+"_"+System.currentTimeMillis());
    }
    
    void addProperty(String property, String value) {
        try {
            if(property.equals("SessionInfoId"))
                log.debug("Breaking for debug info");
            // Opens in append mode, so setting the same property again adds another line instead
            // of replacing the first.
            BufferedWriter out = new BufferedWriter(new FileWriter(this.getAbsolutePath(), true));
            out.write(property + "=" + value + "\n");
            out.close();
        } catch (Exception ex) {log.debug("", ex);}
        
    }
    
    String getProperty(String property) {
        String value = null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(this.getAbsolutePath()));
            String str;
            while ((str = in.readLine()) != null) {
                String[] tokens = str.split("=");
                // Lines with more than one '=' are ignored, for example "url=a=b" splits into 3
                // tokens, as is "key=", whose trailing empty token is dropped. Keys match
                // case-insensitively, and the last matching line wins.
                if(tokens.length == 2 && tokens[0].trim().equalsIgnoreCase(property)) {
                    value = tokens[1].trim();
                }
            }
            
            in.close();
        } catch (Exception ex) {log.debug("", ex);}
        // Null means the key was absent or the file could not be read.
        return value;
    }
    
}
