package com.obbelio.util.bundletranslator;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class CSVImporter {

	public static final String BUNDLES_DIR = ".\\";

	// the exporter's file: UTF-16LE after its byte order mark
	static String charset = "UTF-16";

	/**
	 * Liste der gelesenen locales
	 */
	private static Set<String> localeSet = new HashSet<String>();

	public static void main(String[] args) {
		try {
			String exportFileName = CSVExporter.FILE_NAME;
			String importBundleDir = BUNDLES_DIR;

			if (args.length > 0) {
				importBundleDir = args[0];
			}
			if (args.length > 1) {
				exportFileName = args[1];
			}

			Map<String, Map<String, Map<String, String>>> bundleValues = loadBundleMap(exportFileName);

			createBundles(bundleValues, importBundleDir);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private static void createBundles(
			final Map<String, Map<String, Map<String, String>>> bundles,
			final String bundlesDir) throws Exception {

		for (final String bundle : bundles.keySet()) {

			final Map<String, Properties> localeBundles = new LinkedHashMap<String, Properties>();
			final Map<String, Map<String, String>> keys = bundles.get(bundle);

			for (final String key : keys.keySet()) {
				final Map<String, String> locales = keys.get(key);
				for (final String locale : locales.keySet()) {
					String value = locales.get(locale);
					if (!"@NULL@".equals(value)) {
						Properties props = localeBundles.get(locale);
						if (props == null) {
							// keeps the insertion order of the keys when stored
							props = new Properties() {
								private final LinkedHashSet<Object> keys = new LinkedHashSet<Object>();

								@Override
								public Enumeration<Object> keys() {
									return Collections.enumeration(keys);
								}

								@Override
								public Object put(Object key, Object value) {
									keys.add(key);
									return super.put(key, value);
								}
							};
							localeBundles.put(locale, props);
						}
						if (value.contains("{") && value.contains("'")) {
							value = value.replace("'", "''");
						}
						props.setProperty(key, value);
					}
				}
			}

			for (final String locale : localeBundles.keySet()) {
				if (!"default".equals(locale)) {
					final Properties props = localeBundles.get(locale);
					final String fileLocale = "default".equals(locale) ? ""
							: "_" + locale;
					File file = new File(bundlesDir + File.separator + bundle
							+ fileLocale + CSVExporter.EXT);
					Properties old = new Properties();
					if (file.exists()) {
						InputStreamReader oldIn = new InputStreamReader(new FileInputStream(file), Charset.forName("utf-8"));
						old.load(oldIn);
						oldIn.close();
					}
					old.keySet().removeAll(props.keySet());
					props.putAll(old);
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					OutputStreamWriter out = new OutputStreamWriter(
							new FileOutputStream(file), Charset.forName("utf-8"));
					props.store(out, null);
					out.close();
					escapeUTF8(file);
				}
			}

		}
	}

	private static void escapeUTF8(final File f)
			throws FileNotFoundException, IOException {

		final CharsetEncoder asciiEncoder = Charset.forName("US-ASCII")
				.newEncoder();
		final File tmp = File.createTempFile("bundles", "tmp");
		final OutputStreamWriter out = new OutputStreamWriter(
				new FileOutputStream(tmp), Charset.forName("UTF-8"));
		final BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(f), Charset.forName("UTF8")));
		String line = null;

		while ((line = in.readLine()) != null) {
			for (final char c : line.toCharArray()) {
				if (asciiEncoder.canEncode(c)) {
					out.write(c);
				} else {
					String hex = Integer.toHexString(c);
					switch (hex.length()) {
					case 1:
						hex = "\\u000" + hex;
						break;
					case 2:
						hex = "\\u00" + hex;
						break;
					case 3:
						hex = "\\u0" + hex;
						break;
					case 4:
						hex = "\\u" + hex;
						break;
					default:
						throw new RuntimeException(hex
								+ " is tool long to be a Character");
					}
					out.write(hex);
				}
			}
			out.write("\n");
		}
		in.close();
		out.close();

		copy(tmp, f);
		tmp.delete();
	}

	private static Map<String, Map<String, Map<String, String>>> loadBundleMap(
			final String FILE_NAME) throws FileNotFoundException, IOException {

		final Map<String, Map<String, Map<String, String>>> bundles = new LinkedHashMap<String, Map<String, Map<String, String>>>();
		final InputStreamReader in = new InputStreamReader(
				new FileInputStream(FILE_NAME), Charset.forName(charset));

		final CSVReader reader = new CSVReader(in, '\t');

		// read header
		final String[] headers = reader.readNext();
		String[] next = null;

		while ((next = reader.readNext()) != null) {
			final String bundle = next[0];
			System.out.println("bundle: " + bundle + ";" + next[1]);
			Map<String, Map<String, String>> keys = bundles.get(bundle);

			if (keys == null) {
				keys = new LinkedHashMap<String, Map<String, String>>();
				bundles.put(bundle, keys);
			}

			final String key = next[1];
			Map<String, String> locales = keys.get(key);

			if (locales == null) {
				locales = new LinkedHashMap<String, String>();
				keys.put(key, locales);
			}

			for (int i = 2; i < headers.length; i++) {
				if (next.length > i) {
					final String locale = headers[i];

					localeSet.add(locale);

					final String value = next[i];

					// bundle ... key ... locale ... value
					locales.put(locale, value);
				}
			}

		}

		reader.close();
		return bundles;
	}

	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return path.delete();
	}

	private static void copy(final File tmp, final File f)
			throws FileNotFoundException, IOException {
		try (FileReader in = new FileReader(tmp); FileWriter out = new FileWriter(f)) {
			int c;

			while ((c = in.read()) != -1)
				out.write(c);
		}
	}

	public static void mainf(String[] args) throws Exception {

		final Properties props = new Properties() {
			private final LinkedHashSet<Object> keys = new LinkedHashSet<Object>();

			@Override
			public Enumeration<Object> keys() {
				return Collections.enumeration(keys);
			}

			@Override
			public Object put(Object key, Object value) {
				keys.add(key);
				return super.put(key, value);
			}
		};

		props.setProperty("f",
				"(T)Die maximale L\u0434nge f\u044cr das Feld Beschreibung betr\u0434gt 255 Zeichen");
		OutputStreamWriter out = new OutputStreamWriter(
				new FileOutputStream(new File("c:/test.txt")),
				Charset.forName(charset));
		props.store(out, null);
		out.close();
	}
}
