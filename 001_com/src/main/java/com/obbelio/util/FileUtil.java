/*
 * Provides file-system helpers: recursive copy, delete and move of directory trees, and an
 * in-place line rewrite of a text file. moveDirectory falls back on copyDir and deleteDirectory.
 * rewriteTextFile writes to a temporary file and then copies it back with copyFile. Failures to
 * delete a file or to set its time are logged rather than thrown.
 */
package com.obbelio.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;


public class FileUtil {
	private static Log log = LogFactory.getLog(FileUtil.class);

	public static void copyDir(File srcDir, File dstDir) throws IOException {
		log.info("copyDir - srcDir : " + srcDir);
		log.info("copyDir - dstDir : " + dstDir);
		// For files at this level dstDir must already exist; only subdirectories are created here,
		// with mkdirs.
		String[] files = srcDir.list();
		for (int i = 0; i < files.length; i++) {
			File f = new File(srcDir, files[i]);

			if (f.isDirectory()) {
				File newDir = new File(dstDir, f.getName());
				newDir.mkdirs();
				copyDir(f, newDir);
			} else {
				File fileTmp = new File(dstDir.toString(), f.getName());
				copyFile(f, fileTmp);
			}
		}
	}

	public static void copyFile(File srcFile, File desFile) throws IOException {
		log.info("copyFile - srcFile : " + srcFile);
		log.info("copyFile - desFile : " + desFile);
		FileInputStream fileinputstream = new FileInputStream(srcFile);
		try {
			FileOutputStream fileoutputstream = new FileOutputStream(desFile);
			try {
				byte abyte[] = new byte[1024];
				int i;
				for (i = i = fileinputstream.read(abyte); i != -1; i = fileinputstream.read(abyte)) {
					fileoutputstream.write(abyte, 0, i);
				}
			} finally {
				fileoutputstream.close();
			}
		} finally {
			fileinputstream.close();
		}
		// The destination gets the source's modification time; if that fails, the copy still
		// stands and only an error is logged.
		try {
			Class clazz = desFile.getClass();
			Method method = clazz.getMethod("setLastModified", new Class[] { long.class });
			method.invoke(desFile, new Object[] { new Long(srcFile.lastModified()) });
		} catch (Exception e) {
			log.error("", e);
		}
	}

	public static void deleteDirectory(String fileString) throws IOException {
		log.info("deleteDirectory : " + fileString);
		File file = new File(fileString);
		// A plain file skips the loop and is deleted directly. For a directory the children go
		// first, because File.delete removes only empty directories.
		if (file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				File child = new File(file.getAbsolutePath(), children[i]);
				if (child.isDirectory()) {
					deleteDirectory(child.getAbsolutePath());
				} else {
					boolean b = child.delete();
					if (b == false) {
						log.info("Unable to delete: " + child);
					}
				}
			}
		}
		// A directory with a child that could not be deleted stays in place; the result is only
		// logged, never thrown.
		boolean deleted = file.delete();
		log.info("deleted Directory : " + deleted);
	}

	/**
	 * Deletes a file or a whole tree, as deleteDirectory does.
	 */
	public static void delete(File file) throws IOException {
		deleteDirectory(file.getPath());
	}

	/**
	 * Moves a directory: renamed where the file system allows it, else copied and then deleted.
	 */
	public static void moveDirectory(String srcDir, String dstDir) throws IOException {
		File src = new File(srcDir);
		File dst = new File(dstDir);
		// renameTo can fail, for example across file systems; then the tree is copied and the
		// source removed.
		if (!src.renameTo(dst)) {
			dst.mkdirs();
			copyDir(src, dst);
			deleteDirectory(srcDir);
		}
	}

	/**
	 * Returns a new empty file in the default temporary directory, or null after logging if
	 * creation fails.
	 */
	static File createTempFile(String prefix, String suffix) {
		try {
			Method method = File.class.getMethod("createTempFile", new Class[] { String.class, String.class });
			return (File) method.invoke(null, new Object[] { prefix, suffix });
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * Called once per line with its terminator stripped. Only what the handler prints reaches the
	 * new content, so a handler that writes nothing drops that line.
	 */
	public interface RewriteTextFileHandler {
		void lineRead(String textLine, PrintWriter fiOutput);
	}

	public static void rewriteTextFile(File file, String charset, RewriteTextFileHandler handler) throws IOException {
		if (charset == null) {
			charset = Charset.defaultCharset().name();
		}
		PrintWriter fileOutput = null;
		FileInputStream fis = null;
		File copyFile = null;
		boolean replacing = false;

		try {
			copyFile = FileUtil.createTempFile("pns", ".pns");
			if (copyFile == null) {
				throw new IOException("Unable to create temporary file");
			}
			
			// Reading and writing use the same charset, which is the platform default when none is
			// given.
			fileOutput = new PrintWriter(copyFile, charset);
			fis = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, charset));

			String line;
			while ((line = br.readLine()) != null) {
				handler.lineRead(line, fileOutput);
			}

			br.close();
			fis.close();
			// From here the original is gone, so the finally block keeps the temporary copy in
			// case copying it back fails.
			replacing = true;
			file.delete();
			fileOutput.close();
			
			FileUtil.copyFile(copyFile, file);
			
			try {
				copyFile.delete();
			}
			catch (Throwable t) {				
			}
		} finally {
			if (fileOutput != null) {
				try {
					fileOutput.close();
				} catch (Exception ex1) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex2) {
				}
			}
			if (copyFile != null && !replacing) {
				try {
					copyFile.delete();
				} catch (Throwable t) {
				}
			}
		}
	}
}
