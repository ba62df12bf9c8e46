package com.obbelio.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;


public class Main {

	private final static Log log = LogFactory.getLog(Main.class);

	/**
	 * Builds a classpath from the URLs of this class's loader chain and stops at the first loader
	 * that is not a URLClassLoader, adding java.class.path when that is the application's.
	 * URL-decoding turns "%20" back into a space. Every entry, the last included, ends with the
	 * path separator.
	 */
	public static String getClassPath() throws IOException {
		StringBuffer sb = new StringBuffer();
		
		log.debug(Main.class.getClassLoader().getClass().getName() + ':'
				+ (Main.class.getClassLoader() instanceof URLClassLoader));
		ClassLoader loader = Main.class.getClassLoader();
		for (; loader instanceof URLClassLoader && loader != null; loader = loader
				.getParent()) {
			URLClassLoader urlClassLoader = (URLClassLoader) loader;
			URL[] urls = urlClassLoader.getURLs();
			for (int i = 0; i < urls.length; i++) {
				try {
					sb.append(URLDecoder.decode(urls[i].getFile(), "UTF-8"));
				} catch (Exception e) {
					log.error("", e);
				}
				sb.append(File.pathSeparatorChar);
			}
		}
		// The application class loader (no URLClassLoader since Java 9) loads from java.class.path.
		if (loader == ClassLoader.getSystemClassLoader()) {
			sb.append(System.getProperty("java.class.path")).append(File.pathSeparatorChar);
		}
		// Fallback when no URLClassLoader gave entries: WEB-INF/classes plus every .jar in
		// WEB-INF/lib and WEB-INF/ext-lib under filesHome. A missing directory is skipped.
		if (sb.length() == 0) {
			String filesHome = new File(Tools.getString("filesHome")).getCanonicalPath();
			sb.append(filesHome + File.separator + "WEB-INF" + File.separator + "classes");
			sb.append(File.pathSeparatorChar);
			File fileLib = new File(filesHome + File.separator + "WEB-INF"
					+ File.separator + "lib");
			File[] filesLib = fileLib.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}
			});
			for (int i = 0; filesLib != null && i < filesLib.length; i++) {
				sb.append(filesLib[i].getCanonicalPath());
				sb.append(File.pathSeparatorChar);
			}
			File fileExt = new File(filesHome + File.separator + "WEB-INF" + File.separator + "ext-lib");
			File[] filesExt = fileExt.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}
			});
			for (int i = 0; filesExt != null && i < filesExt.length; i++) {
				sb.append(filesExt[i].getCanonicalPath());
				sb.append(File.pathSeparatorChar);
			}
		}
		return sb.toString();
	}

	
	/**
	 * Starts a new JVM from the current java.home with this JVM's options and the computed
	 * classpath. args supply the main class and its arguments. Waits for it to exit.
	 */
	public static void call(String[] args) throws Exception {
		String classpath = getClassPath();
		log.debug("classpath:"+classpath);
		List argsList = new LinkedList();
		argsList.add(System.getProperty("java.home")+File.separatorChar+"bin"+File.separatorChar+"java");
		// the child starts with this JVM's options (the boot class path, exports and properties)
		argsList.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		argsList.add("-classpath");
			argsList.add(classpath);
		argsList.addAll(Arrays.asList(args));
		String[] cmdArray = new String[argsList.size()];
		argsList.toArray(cmdArray);
		log.info("Calling subprogram :" + argsList.toString());
		Process p = Runtime.getRuntime().exec(cmdArray);
		InputStream is = p.getInputStream();
		InputStream es = p.getErrorStream();
		LineNumberReader in = new LineNumberReader(new InputStreamReader(is));
		final LineNumberReader err = new LineNumberReader(new InputStreamReader(es));
		Thread errReader = new Thread() {
			public void run() {
				try {
					while (err.readLine() != null) {
					}
				} catch (IOException e) {
					// read errors on the subprocess output are ignored
				}
			}
		};
		errReader.start();
		byte buffer[] = new byte[256];
		int n = 0;
		try {
			String s = "";
			// Output is read and discarded so the child does not block on a full pipe. Stderr is
			// read on its own thread while stdout is read here.
			while ((s = in.readLine()) != null) {
			}
			errReader.join();
			while ((s = err.readLine()) != null) {
			}
		} catch (Exception e) {
			// read errors on the subprocess output are ignored
		} finally {
			in.close();
			err.close();
		}
		// The exit code is not checked, so a failing child still returns normally.
		p.waitFor();
		
	}


}
