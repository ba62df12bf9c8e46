package com.obbelio.map.edit.design;

import com.obbelio.map.om.Workspace;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Class responsible for finding the available templates and saving the selected
 * template in the workspace.
 */
public class TemplateSelector {

	public static final String TEMPLATE_CSS_PATH_KEY = "navigator.css.location";
	public static final String TEMPLATE_NAME_KEY = "navigator.template";
	public static final String TEMPLATE_PREVIEW_NAME = "preview";
	public static final String TEMPLATE_PREVIEW_EXT = ".png";
	// We expect the CSS file to have this name
	public static final String TEMPLATE_CSS_FILENAME = "navigator.css";
	public static final String TEMPLATE_CSS_PATH = "css";
	public static final String DEFAULT_TEMPLATE = "base";
	public static final String TEMPLATE_PATH = "js/openlayers/skin/";
	// Filter for finding templates. Template names must be alphanumeric or underscores.
	public static final Pattern SKIN_NAME_FILTER = Pattern
			.compile("[\\p{Alnum}_]+");

	private Workspace workspace;
	private String templateBaseUrl;
	private String templateRootPath;

	/**
	 * Creates a new TemplateSelector.
	 * 
	 * @param workspace
	 *            The current workspace.
	 * @param templateBaseUrl
	 *            The relative URL from the workspace where the templates can be
	 *            found.
	 * @param templateRootPath
	 *            The absolute path of the directory containing the template
	 *            subdirectories.
	 */
	public TemplateSelector(Workspace workspace, String templateBaseUrl,
			String templateRootPath) {
		this.workspace = workspace;
		this.templateBaseUrl = templateBaseUrl;
		this.templateRootPath = templateRootPath;
	}

	public String getWorkspaceKey() {
		return workspace.getKey();
	}

	public String getTemplateRootPath() {
		return templateBaseUrl;
	}

	/**
	 * Returns the thumbnail of the template in given locale.
	 * 
	 * @param locale
	 *            The locale.
	 * @return The filename of the image.
	 */
	public String getTemplateThumbnailFilename(Locale locale) {
		// TODO: handle locale
		return TEMPLATE_PREVIEW_NAME + TEMPLATE_PREVIEW_EXT;
	}

	/**
	 * Saves the template name in the workspace properties.
	 * 
	 * @param templateName
	 *            The name of the template.
	 */
	public void saveSelection(String templateName) {
		// With base URL "skins/" and name "blue", the stored CSS path is
		// "skins/blue/navigator.css". getSelectedTemplate parses the name back out of this form.
		String templatePath = templateBaseUrl + templateName + "/";
		workspace.setProperty(TEMPLATE_CSS_PATH_KEY, templatePath
				+ TEMPLATE_CSS_FILENAME);
		// Both properties are set before a single save.
		workspace.setProperty(TEMPLATE_NAME_KEY, templateName);
		workspace.saveProperties();
	}

	/**
	 * Deletes the template name in the workspace properties.
	 */
	public void restoreDefaultSelection() {
		// Without the CSS path key, getSelectedTemplate returns "".
		workspace.removeProperty(TEMPLATE_CSS_PATH_KEY);
		workspace.removeProperty(TEMPLATE_NAME_KEY);
		workspace.saveProperties();
	}

	/**
	 * Returns the name of the selected template. Empty if no template is selected.
	 * @return the selected template.
	 */
	public String getSelectedTemplate() {
		String cssPath = workspace.getProperty(TEMPLATE_CSS_PATH_KEY);

		if (cssPath == null) {
			return "";
		}

		if (cssPath.equals("")) {
			return "";
		}

		// The name is the path segment just before "/navigator.css", so "skins/blue/navigator.css"
		// gives "blue". If no slash comes before that segment, as in "blue/navigator.css", the
		// result is "".
		int trailingSlashIndex = cssPath.lastIndexOf("/" + TEMPLATE_CSS_FILENAME);
		String templateName = "";

		if (trailingSlashIndex > -1) {
			templateName = cssPath.substring(0, trailingSlashIndex);
			trailingSlashIndex = templateName.lastIndexOf("/");

			if (trailingSlashIndex > -1) {
				templateName = templateName.substring(trailingSlashIndex + 1);
			} else {
				templateName = "";
			}
		} else {
			templateName = "";
		}

		return templateName;
	}

	/**
	 * Returns the relative path of the default template.
	 * @return the default template url.
	 */
	public static String getDefaultTemplateBaseUrl() {
		// Gives "js/openlayers/skin/base/".
		return TEMPLATE_PATH + DEFAULT_TEMPLATE + "/";
	}

	/**
	 * Returns the relative path of the default template css file.
	 * @return the default css file.
	 */
	public static String getDefaultTemplateCss() {
		return (getDefaultTemplateBaseUrl() + TEMPLATE_CSS_FILENAME);
	}
	
	/**
	 * Returns the list of available templates, the default template first and 
	 * the others in alphabetical order.
	 * 
	 * @return List of available templates.
	 */
	public List<String> getTemplateList() {
		File rootTemplateDirectory = new File(templateRootPath);
		// File.list returns null when the root is not a readable directory. That case is treated
		// as having no extra templates.
		String files[] = rootTemplateDirectory.list(new DirectoryFilter());
		if (files == null) {
			files = new String[0];
		}
		// String order is case-sensitive, so uppercase names sort before lowercase ones.
		Arrays.sort(files);
		List<String> fileList = new ArrayList<String>();
		// The default is always first. The filter excludes it, so it never appears twice.
		fileList.add(DEFAULT_TEMPLATE);
		fileList.addAll(Arrays.asList(files));
		return fileList;
	}

	/**
	 * Filter for retrieving the available templates. A template must meet the
	 * following criteria: 1. Be a directory. 2. Not be the default template. 3.
	 * The template name must be alphanumeric or underscores. 4. The CSS file
	 * must exist.
	 */
	private class DirectoryFilter implements FilenameFilter {

		public boolean accept(File dir, String name) {
			// A name is accepted only if it is a directory, is not the default, matches the name
			// pattern, and holds navigator.css. The checks run in that order.
			boolean isValidTemplateDirectory = new File(dir + File.separator
					+ name).isDirectory()
					&& !name.equals(DEFAULT_TEMPLATE);
			if (isValidTemplateDirectory
					&& !SKIN_NAME_FILTER.matcher(name).matches()) {
				isValidTemplateDirectory = false;
			}
			if (isValidTemplateDirectory) {
				if (!new File(dir + File.separator + name + File.separator
						+ TEMPLATE_CSS_FILENAME).exists()) {
					isValidTemplateDirectory = false;
				}
			}
			return isValidTemplateDirectory;
		}
	}

}
