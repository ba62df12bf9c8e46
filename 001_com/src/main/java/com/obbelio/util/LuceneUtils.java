/*
 * Gathers workspace helpers: per-name locking, file reading, primary-key and Base64 string
 * conversions, and marking a workspace as modified. Locks are exclusive file locks on files in a
 * _locks directory under workspacesHome. lock keeps each channel and lock by name in static maps,
 * so that unlock can later release them and isLocked can check them. getProfileLockObject gives an
 * in-process monitor per profile name.
 */
package com.obbelio.util;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.security.Principal;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

public class LuceneUtils {
	private static Log log = LogFactory.getLog(Tools.class);
	
	/**
	 * syncmap is a Hashtable, synchronized per call. channelmap and lockmap are synchronized HashMaps.
	 */
	private static final Map<String, Object> syncmap = new Hashtable();
	private static final Map<String, FileChannel> channelmap = Collections.synchronizedMap(new HashMap<String, FileChannel>());
	private static final Map<String, FileLock> lockmap = Collections.synchronizedMap(new HashMap<String, FileLock>());
	private static File lockDir = null;
	
	/**
	 * Returns the same object for every call with the same profile name, creating it on first
	 * request. The check and the insert happen under one lock on syncmap, so two threads cannot
	 * get different objects. A null name is keyed as "null".
	 */
	public static Object getProfileLockObject(Principal profile) {
		synchronized (syncmap) {
			if (syncmap.get(""+profile.getName()) == null) {
				syncmap.put(""+profile.getName(), new Object());
			}
			return syncmap.get(""+profile.getName());
		}
	}
	
	static {
		try {			
			// If the directory cannot be created, the failure is only logged and later lock calls
			// fail when they open their lock files.
			lockDir = new File(new File(Tools.getString("workspacesHome")), "_locks");
			if (!lockDir.exists()) {
				if (!lockDir.mkdir()) {
					throw new Exception();
				}
			}
		}
		catch (Exception e) { log.fatal("unable to create locks dir : " + lockDir, e); }
	}

	public static void lockProfile(Principal profile) throws Exception {
		lock(""+profile.getName());
	}

	public static void lock(String lockName) throws Exception {
		File lockFile = new File(lockDir, "lock_" + lockName);
		RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
		FileChannel channel = raf.getChannel();
		try {
			// Blocks until the whole file can be locked, so a lock held by another process makes
			// this call wait. On failure the channel is closed before the exception is passed on.
			FileLock lock = channel.lock();
			channelmap.put(lockName, channel);
			lockmap.put(lockName, lock);
		} catch (Exception e) {
			channel.close();
			throw e;
		}
	}

	public static void unlockProfile(Principal profile) throws Exception {
		unlock(""+profile.getName());
	}

	/**
	 * Expects an earlier lock with the same name; the lock is released before its channel is
	 * closed.
	 */
	public static void unlock(String lockName) throws Exception {
		lockmap.remove(lockName).release();
		channelmap.remove(lockName).close();
	}
	
	/**
	 * Sees only locks taken through lock in this JVM.
	 */
	public static boolean isLocked(String lockName) {
		return lockmap.containsKey(lockName);
	}

	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			long length = file.length();
			byte[] bytes = new byte[(int) length];

			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than asked for, so the loop keeps reading until the
			// array is full or the stream ends. An empty file gives an empty array.
			while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}

			if (offset < bytes.length) {
				throw new IOException("Could not completely read file " + file.getName());
			}

			return bytes;
		} finally {
			is.close();
		}
	}

	/**
	 * Each attribute becomes its type number, a comma and its encoded value, joined by
	 * underscores, for example "t1,v1_t2,v2". Decoding splits on "_" and ",", so a round trip
	 * holds only while the encoded values contain neither.
	 */
	public static String convertPrimaryKeyToString(PrimaryKey pk) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<pk.getAttributeCount(); i++) {
			if (i>0) {
				sb.append("_");
			}
			sb.append(""+pk.getAttribute(i).getType());
			sb.append(",");
			sb.append(StringUtil.encode(pk.getAttribute(i).getString()));
		}
		return sb.toString();
	}

	public static PrimaryKey convertStringToPrimaryKey(String s) throws Exception {
		String[] atts = s.split("_");
		Attribute[] attributes = new Attribute[atts.length];
		for (int i=0; i<atts.length; i++) {
			// The -1 limit keeps an empty trailing value, so "4," yields an empty string rather
			// than a missing element.
			String[] values = atts[i].split("[,]", -1);
			int type = Integer.parseInt(values[0]);
			String value = StringUtil.decode(values[1]);
			if (type == 6) {
				attributes[i] = new Attribute(Double.parseDouble(value));
			} else if (type == 4) {
				try {
					attributes[i] = new Attribute(Integer.parseInt(value)); 
				} catch (Exception e) {
					attributes[i] = new Attribute(new BigInteger(value));
				}
			} else if (type == 1) {
				attributes[i] = new Attribute(Boolean.valueOf(value)); 
			} else if (type == 8) {
				// Parsed with the default locale's date format; other text throws ParseException.
				attributes[i] = new Attribute(DateFormat.getDateInstance().parse(value)); 
			} else {
				attributes[i] = new Attribute(value); 
			}
		}
		return new PrimaryKey(attributes);
	}
	
	
	public static String decodeMapBasic(String s) throws Exception {
		return decodeMapBasic(s, "utf-8");
	}
	
	
	/**
	 * The MIME decoder skips line breaks, and the decoded bytes are read as text in the given
	 * charset.
	 */
	public static String decodeMapBasic(String s, String charset) throws Exception {
		byte[] b = s.getBytes("utf-8");
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		byte[] bytes = Base64.getMimeDecoder().wrap(bais).readAllBytes();
		return new String(bytes, Charset.forName(charset));
	}
	
	
	/**
	 * The MIME encoder splits output into lines of at most 76 characters separated by CRLF, which
	 * decodeMapBasic accepts.
	 */
	public static String encodeMapBasic(String s) throws Exception {
		byte[] b = s.getBytes("utf-8");
		return Base64.getMimeEncoder().encodeToString(b);
	}
	
	
	/**
	 * Touches the first file that WorkspaceUtils.getWorFiles finds under the workspace path, then
	 * frees the workspace from memory by its key.
	 */
	public static void flagModified(Workspace workspace) throws Exception {
		WorkspaceUtils.getWorFiles(new File(workspace.getPath()))[0].setLastModified(System.currentTimeMillis());
		ServerWorkspaceFactory.freeWorkspaceOfMemory(workspace.getKey());
	}

	public static void flagModified(String worFileDir, Workspace workspace) throws Exception {
		WorkspaceUtils.getWorFiles(new File(worFileDir))[0].setLastModified(System.currentTimeMillis());
		ServerWorkspaceFactory.freeWorkspaceOfMemory(workspace.getKey());
	}

	/**
	 * Prints a sample five-attribute key and each attribute's type, before and after a string
	 * round trip, for checking by eye.
	 */
	public static void main(String[] args) throws Exception {
		Date now = new Date();
		PrimaryKey pk = new PrimaryKey(new Attribute[] {new Attribute(1), new Attribute("yo"), new Attribute(new Date()), new Attribute(200.56), new Attribute(true)});
		System.out.println(pk);
		System.out.println("*"+pk.getAttribute(0).getType()+";"+pk.getAttribute(0));
		System.out.println("*"+pk.getAttribute(1).getType()+";"+pk.getAttribute(1));
		System.out.println("*"+pk.getAttribute(2).getType()+";"+pk.getAttribute(2));
		System.out.println("*"+pk.getAttribute(3).getType()+";"+pk.getAttribute(3));
		System.out.println("*"+pk.getAttribute(4).getType()+";"+pk.getAttribute(4));
		String s = convertPrimaryKeyToString(pk);
		System.out.println(s);
		pk = convertStringToPrimaryKey(s);
		System.out.println(pk);
		System.out.println("*"+pk.getAttribute(0).getType()+";"+pk.getAttribute(0));
		System.out.println("*"+pk.getAttribute(1).getType()+";"+pk.getAttribute(1));
		System.out.println("*"+pk.getAttribute(2).getType()+";"+pk.getAttribute(2));
		System.out.println("*"+pk.getAttribute(3).getType()+";"+pk.getAttribute(3));
		System.out.println("*"+pk.getAttribute(4).getType()+";"+pk.getAttribute(4));
	}
}
