/*
 * Loads coordinate-system choices from the ".prj" files in the web application's classes folder
 * and picks one projection for a given locale and value. build() parses each file into categories
 * of projections and stores them by language in coordSysMap. getProjectionCategoryList() runs
 * build() on first use, then searches the languages in order: the requested one, then those of
 * defaultLocales. Matches are returned as ProjectionInfos holders. Repeated calls share the same
 * map, so later files for a language replace earlier ones.
 */
package com.obbelio.map.util;

import com.obbelio.map.util.beans.Projection;
import com.obbelio.map.util.beans.ProjectionCategory;
import com.obbelio.util.Tools;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.util.DoublePoint;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CoordSysPropertiesBuilder {
	private static final Log log = LogFactory.getLog(CoordSysPropertiesBuilder.class);

	/**
	 * Set by build() to the result of listFiles, so it stays null until build() runs and is null
	 * if the folder cannot be listed.
	 */
	File[] prjs = null;

	/**
	 * Fallback locales tried after the caller's locale; their languages are "en" and "fr", which
	 * are the keys looked up in coordSysMap.
	 */
	List<Locale> defaultLocales = new ArrayList<Locale>(Arrays.asList(Locale.CANADA, Locale.CANADA_FRENCH));

	// language => projection categories
	Map<String, List<ProjectionCategory>> coordSysMap = new LinkedHashMap<String, List<ProjectionCategory>>();

	/**
	 * The file filter does the parsing as a side effect while the folder is listed, so the map is
	 * filled by the time listFiles returns. The map is never cleared here, so a second call
	 * overwrites keys rather than starting empty.
	 */
	public Map<String, List<ProjectionCategory>> build() {
		File dir = new File(Tools.getString("filesHome") + "/WEB-INF/classes/");
		prjs = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.getName().toLowerCase().endsWith(".prj")) {
					// The language is the letters after the last underscore before ".prj". For
					// example "proj_fr.prj" gives group 2 "_fr" and language "fr", while
					// "proj.prj" fails the pattern and is stored as "en".
					Pattern pattern = Pattern.compile("([\\w\\W]*)(_{1}[a-z|A-Z]+)(\\.prj)");
					Matcher matcher = pattern.matcher(pathname.getName());
					if (matcher.matches()) {
						String langStr = matcher.group(2).substring(1);
						try {
							coordSysMap.put(langStr, getProjections(pathname));
						} catch (Exception ex) {
							log.error("unable to parse :" + pathname, ex);
							// Rethrowing aborts the whole listing, so one unreadable file leaves
							// the map only partly filled; malformed lines inside a file are logged
							// by getProjections instead.
							throw new RuntimeException("unable to parse :" + pathname, ex);
						}
					} else {
						try {
							coordSysMap.put("en", getProjections(pathname));
						} catch (Exception ex) {
							log.error("unable to parse :" + pathname, ex);
							throw new RuntimeException("unable to parse :" + pathname, ex);
						}
					}
					return true;
				} else {
					return false;
				}
			}
		});
		return coordSysMap;
	}

	/**
	 * Reads the file line by line as UTF-8. A header line starts a new category, and each
	 * projection line after it is added to that category. Any failure inside a line is logged and
	 * the next line is read, so only opening the file can make this throw.
	 */
	private List<ProjectionCategory> getProjections(File prj) throws Exception {
		// Matches a category header such as "--- Name ---" inside double quotes; group 3 holds the
		// name, which is trimmed below.
		Pattern groupRegEx = Pattern.compile("(\\s*\")(\\s*-\\-\\-\\s*)([\\w|\\W]*)(\\s*-\\-\\-\\s*)(\")([\\w\\W]*)");
		// Matches a quoted projection name followed by a run of digits, signs, dots, commas and
		// spaces, which becomes group 4.
		Pattern projectionRegEx = Pattern.compile("(\\s*\")([\\w\\W]*)(\")([(\\-?[0-9]*.?[0-9]+)*,\\s]*)");
		// Requires the values to start with a comma and a number; group 2 is that first number and
		// group 3 the rest of the list.
		Pattern valueRegEx = Pattern.compile("(\\s*,\\s*)(\\-?[0-9]*.?[0-9]+)([(\\s*,\\s*)(\\-?[0-9]*.?[0-9]+)]+)");
		Pattern emptyRegEx = Pattern.compile("\\s*");
		String line = null;

		String group = null;
		LineNumberReader reader = null;
		List<ProjectionCategory> projectionCategories = new ArrayList<ProjectionCategory>();
		ProjectionCategory projectionCategory = null;
		reader = new LineNumberReader(new InputStreamReader(new FileInputStream(prj), "UTF-8"));
		int cpt = 0;

		int code = 0; // not provided in the prj files, numbered by order of
						// appearance of the projection lines
		try {
		while ((line = reader.readLine()) != null) {

			try {
				cpt++;
				line = line.replaceAll("\\u201c", "\""); // in case a standard
															// windows " char
															// has been
															// used instead of a
															// true "
				line = line.replaceAll("\\u201d", "\"");
				line = line.replaceAll("\\u0093", "\"");
				line = line.replaceAll("\\u0094", "\"");

				// Removed before the blank-line test, so a line made only of no-break spaces is
				// skipped as empty.
				line = line.replaceAll("\\u00A0", "");// nbsp character
				if (!emptyRegEx.matcher(line).matches()) {
					Matcher m1 = groupRegEx.matcher(line);
					Matcher m2 = projectionRegEx.matcher(line);
					if (m1.matches()) {
						group = m1.group(3).trim();
						projectionCategory = new ProjectionCategory(group);
						projectionCategories.add(projectionCategory);
					} else if (m2.matches()) {
						// Counted before the category and value checks, so a projection line that
						// is later skipped still uses up a number.
						code++;
						// Projection lines that appear before the first category header are
						// dropped without a log entry.
						if (group != null) {
							Matcher m3 = valueRegEx.matcher(m2.group(4));
							if (m3.matches()) {
								Projection projection = new Projection();
								// A "\p" marker in the name becomes " EPSG:", so "UTM 17\p26917"
								// is shown as "UTM 17 EPSG:26917".
								projection.setName(StringUtils.replace(m2.group(2).trim(), "\\p", " EPSG:"));

								projection.setCode(code + "");
								projection.setType(m3.group(2));

								// For ", 8, 74, 7" the type is "8" and the value "8, 74, 7"; the
								// value is the key later matched by getProjectionInternal.
								projection.setValue((m3.group(2) + (m3.groupCount() > 2 ? m3.group(3) : "")).trim());

								projectionCategory.addProjection(projection);
							} else {
								log.error("wrong data at the line number " + cpt + " : " + line);
							}
						}
					} else {
						log.error("wrong data at the line number " + cpt + " : " + line);
					}
				}
			} catch (Exception e) {
				log.error("Unable to parse line (file " + prj.getName() + "): " + line, e);
			}
		}
		} finally {
			reader.close();
		}
		return projectionCategories;
	}

	/**
	 * Tries, for example with fr_FR, the languages "fr", "en" and "fr" in turn, and returns the
	 * first match of defaultProjectionValue. A null or empty value matches the first projection of
	 * the first language that has data. If no language matches, the first map entry in insertion
	 * order is used, and an empty map makes iterator().next() throw.
	 */
	public ProjectionInfos getProjectionCategoryList(Locale locale, String defaultProjectionValue) {
		if (coordSysMap.isEmpty()) {
			build();
		}
		List<ProjectionCategory> firstOne = null;
		String lang = null;
		List<Locale> defaultLocalesCopy = new ArrayList<Locale>(defaultLocales);
		// The caller's locale goes in front so its language is tried before the fallbacks; the
		// copy keeps defaultLocales unchanged.
		defaultLocalesCopy.add(0, locale);
		for (Locale defaultLocale : defaultLocalesCopy) { // for each locale ,
															// find the right
															// projection
			if (coordSysMap.get(defaultLocale.getLanguage()) != null) {
				List<ProjectionCategory> defaultFallbackCoordSysList = coordSysMap.get(defaultLocale.getLanguage()); // add
																													// the
																													// default
																													// fallback
																													// projection
																													// first
																													// (as
																													// it
																													// should
																													// be)
																													// but
																													// get
																													// the
																													// prefered
																													// projection
																													// of
																													// the
																													// given
																													// locale

				if (defaultFallbackCoordSysList != null) {
					ProjectionInfos projectionInfos = getProjectionInternal(defaultLocale.getLanguage(), defaultFallbackCoordSysList, defaultProjectionValue);
					if (projectionInfos != null) {
						return projectionInfos;
					}
				} else {
					if (firstOne == null) {
						firstOne = defaultFallbackCoordSysList;
					}
				}
			}
		}
		if (firstOne == null) { // if the fallback case doesn't exit
			firstOne = coordSysMap.entrySet().iterator().next().getValue();
			lang = coordSysMap.entrySet().iterator().next().getKey();
		}
		return new ProjectionInfos(firstOne, firstOne.get(0).getProjections().get(0), firstOne.get(0), lang);
	}

	/**
	 * Passing a null value returns the first available language's full category list. The category
	 * name must match exactly, and an unknown name gives an empty list.
	 */
	public List<Projection> getProjectionsByCategory(String lang, String category) {
		ProjectionInfos infos = getProjectionCategoryList(new Locale(lang), null);
		for (ProjectionCategory projectionCategory : infos.getProjectionCategories()) {
			if (projectionCategory.getName().equals(category)) {
				return projectionCategory.getProjections();
			}
		}
		return new ArrayList<Projection>(0);
	}

	/**
	 * Returns null when a value is given but not found, which lets the caller try the next
	 * language. An empty category list or empty first category makes the get(0) calls throw.
	 */
	private ProjectionInfos getProjectionInternal(String lang, List<ProjectionCategory> projectionCategoryList, String projectionValue) {
		if (StringUtils.isEmpty(projectionValue)) {
			return new ProjectionInfos(projectionCategoryList, projectionCategoryList.get(0).getProjections().get(0), projectionCategoryList.get(0), lang);
		}
		for (ProjectionCategory category : projectionCategoryList) {
			for (Projection projection : category.getProjections()) {
				// Spaces are removed from both sides, so "8,74,7" matches a stored "8, 74, 7".
				String valueNormalized1 = StringUtils.replace(projection.getValue(), " ", "");
				String valueNormalized2 = StringUtils.replace(projectionValue, " ", "");
				if (valueNormalized1.equals(valueNormalized2)) {
					return new ProjectionInfos(projectionCategoryList, projection, category, lang);
				}
			}
		}
		return null;
	}

	/**
	 * Result holder: all categories of the chosen language, the chosen projection, the category
	 * holding it, and the language key.
	 */
	public static class ProjectionInfos {

		private List<ProjectionCategory> projectionCategories;
		private Projection projection;
		private ProjectionCategory category;
		private String lang;

		public ProjectionInfos(List<ProjectionCategory> projectionCategories, Projection projection, ProjectionCategory category, String lang) {
			this.projectionCategories = projectionCategories;
			this.projection = projection;
			this.category = category;
			this.lang = lang;
		}

		/**
		 * Leaves the category list null, so callers that iterate getProjectionCategories() need an
		 * instance from the other constructor.
		 */
		public ProjectionInfos(Projection projection, ProjectionCategory category, String lang) {
			this.projectionCategories = null;
			this.projection = projection;
			this.category = category;
			this.lang = lang;
		}

		public List<ProjectionCategory> getProjectionCategories() {
			return projectionCategories;
		}

		public Projection getProjection() {
			return projection;
		}

		public ProjectionCategory getCategory() {
			return category;
		}

		public String getLang() {
			return lang;
		}

	}

	public File[] getFiles() {
		return prjs;
	}

	/**
	 * Transforms one sample point from the first MapBasic coordinate system to the second and
	 * prints it; forward() updates dp in place.
	 */
	public static void main(String[] args) {
		try {
			CoordSys srs1 = CoordSys.createFromMapBasic("CoordSys Earth Projection 12, 62, \"m\", 0");
			CoordSys srs2 = CoordSys.createFromMapBasic("CoordSys Earth Projection 11, 104, \"m\", 0");
			CoordTransform ct = new CoordTransform(srs1, srs2);
			DoublePoint dp = new DoublePoint(-5925800, 5086500);
			ct.forward(dp);
			System.out.println(dp);

		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}

	}

}
