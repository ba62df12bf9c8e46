/*
 * Runs a multi-step data-file import wizard as servlet commands: show the upload form, store the
 * uploaded file, work out its string, field and decimal delimiters, read field names and types
 * into a DataSource, then check every record and prepare a save-as dialog. The steps hand data on
 * through the session attributes "uploadFile" and "dataSource" and through redirect query strings.
 * Each step picks a layout from the "frame" parameter: when it is present and not "null", the page
 * goes into Wizard.jsp as "incl"; otherwise it goes into PublishDataService.jsp as "center". The
 * sniffing helpers report failure by setting the "errorMessage" request attribute and forwarding
 * to the upload page themselves, so callers test that attribute before going on.
 */
package com.obbelio.map.db.imprt;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.db.imprt.struts.SaveAsTableValidator;
import com.obbelio.map.geobase.filedialog.GeobaseHandler;
import com.obbelio.map.log.Constants;
import com.obbelio.map.navigator.NavigatorLocations;
import com.obbelio.net.MultipartRequest;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.obbelio.servlets.LocaleUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.security.Principal;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each public process...Command method handles one wizard step and ends in a forward or a
 * redirect. The private helpers serve processRedirectCommand.
 */
public class CommandDispatcher extends AbstractCommandDispatcher implements Constants {

	// Logger instance for this.class
	private static Log log = LogFactory.getLog(CommandDispatcher.class);

	/**
	 * Key used to place an error message into the HttpRequest.
	 */
	public final static String ERROR_MESSAGE_KEY = "errorMessage";

	/**
	 * Set from the session in processUploadFormCommand and processDataFormSubmitCommand.
	 * processParseFieldAndTypeDataCommand uses a local variable of the same name and does not
	 * touch this field.
	 */
	private DataSource dataSource;

	/**
	 * Stores any failure under the JSP error attribute name so that an error page can read it,
	 * then rethrows it. Throwables that are neither IOException nor ServletException are wrapped
	 * in a ServletException first, so callers see only the two declared types.
	 */
	public void execute() throws ServletException, IOException {
		try {
			super.execute();
		} catch (IOException e) {
			getRequest().setAttribute("javax.servlet.jsp.jspException", e);
			throw e;
		} catch (ServletException e) {
			getRequest().setAttribute("javax.servlet.jsp.jspException", e);
			throw e;
		} catch (Throwable e) {
			ServletException ex = new ServletException(e);
			getRequest().setAttribute("javax.servlet.jsp.jspException", ex);
			throw ex;
		}
	}

	/**
	 * Returns true only when both a request and a response are attached.
	 */
	public boolean isReadyToCallExecute() {
		if (getRequest() == null || getResponse() == null)
			return false;
		return true;
	}

	/**
	 * Does nothing, so the dataSource field keeps whatever it last held.
	 */
	public void reset() {
	}

	/**
	 * Passes the session's "preferredLocale" (which may be null) and the web application's real
	 * root path to LocaleUtil.find, which picks the page.
	 */
	public String getLocalizedPage(String page) {
		Locale locale = (Locale) getRequest().getSession().getAttribute("preferredLocale");
		String contextPath = getServlet().getServletContext().getRealPath("/");
		return LocaleUtil.find(locale, contextPath, page);
	}

	/**
	 * Entry step. Any DataSource left in the session by an earlier import is moved into the field
	 * and removed from the session, so a new upload starts without it.
	 */
	public void processUploadFormCommand() throws Exception {

		Principal principal = (Principal) getRequest().getSession().getAttribute("user.principal");
		getRequest().setAttribute("Ref", "processUploadFormCommand");
		dataSource = (DataSource) getRequest().getSession().getAttribute("dataSource");
		if (dataSource != null)
			getRequest().getSession().removeAttribute("dataSource");

		getRequest().setAttribute("title", "");
		String frame = getRequest().getParameter("frame");
		// A frame value of "null" counts as absent, because encodeParam writes a null frame into
		// URLs as the text "null".
		if ((frame != null) && (!frame.equalsIgnoreCase("null"))) {
			getRequest().setAttribute("frame", frame);
			String mapInstanceKey = getRequest().getParameter("mapInstanceKey");
			getRequest().setAttribute("mapInstanceKey", mapInstanceKey);
			getRequest().setAttribute("incl", "/ui/base/db/importData/DataFileUpload.jsp");
			forward("/ui/custom/Wizard.jsp");
		} else {
			getRequest().setAttribute("center", "/ui/base/db/importData/DataFileUpload.jsp");
			forward("/ui/base/db/importData/PublishDataService.jsp");
		}
	}

	/**
	 * Rejects the upload with 403 unless the Referer header names this host (see
	 * isSameHostReferer). frame and mapInstanceKey are read before the multipart body is parsed,
	 * so the catch block can also use them to pick the error page.
	 */
	public void processUploadFileCommand() throws Exception {
		String referer = getRequest().getHeader("REFERER");
		if (referer == null || !isSameHostReferer(referer)) {
			getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		String frame = getRequest().getParameter("frame");
		String mapInstanceKey = getRequest().getParameter("mapInstanceKey");
		try {
			// UploadDataFileCommand parses the multipart body and supplies the stored file, its
			// name, the significant name and the file encoding.
			MultipartRequest mRequest = new MultipartRequest(getRequest());
			UploadDataFileCommand cmd = new UploadDataFileCommand();
			cmd.setMRequest(mRequest);
			cmd.execute();
			log.debug("CommandDispatcher.processUploadFileCommand.significantName=" + getRequest().getParameter("significantName"));

			// The stored File is kept in the session for the two later steps,
			// processRedirectCommand and processParseFieldAndTypeDataCommand, which read it back
			// under "uploadFile".
			getRequest().getSession().setAttribute("uploadFile", cmd.getUFile());
			getRequest().setAttribute("fileName", cmd.getFileName());
			String significantName = cmd.getSignificantName();
			String fileEncoding = cmd.getFileEncoding();
			if (significantName != null)
				getRequest().setAttribute("significantName", significantName);
			else
				getRequest().setAttribute("significantName", "");

			// After a successful upload the browser is redirected to the Redirect command under
			// the servlet path from the "servlet" context init parameter. The URL carries
			// fileName, significantName and the detected encoding as dEncoding, which
			// processRedirectCommand reads. In frame mode, frame and mapInstanceKey are added as
			// well.
			String baseURL = getRequest().getContextPath();
			String redirectURL = null;
			if ((frame != null) && (!frame.equalsIgnoreCase("null"))) {
				redirectURL = baseURL + "/" + getServlet().getServletContext().getInitParameter("servlet") + "/db.imprt./Redirect?fileName="
						+ URLEncoder.encode(cmd.getFileName(), "UTF-8") + "&significantName="
						+ URLEncoder.encode(significantName == null ? "" : significantName, "UTF-8") + "&dEncoding="
						+ encodeParam(fileEncoding) + "&frame=" + encodeParam(frame) + "&mapInstanceKey=" + encodeParam(mapInstanceKey);
			} else {
				redirectURL = baseURL + "/" + getServlet().getServletContext().getInitParameter("servlet") + "/db.imprt./Redirect?fileName="
						+ URLEncoder.encode(cmd.getFileName(), "UTF-8") + "&significantName="
						+ URLEncoder.encode(significantName == null ? "" : significantName, "UTF-8") + "&dEncoding="
						+ encodeParam(fileEncoding);
			}
			getResponse().sendRedirect(redirectURL);
			
		} catch (Exception e) {
			// An unknown charset is reported with a message key. Any other failure passes on its
			// raw exception message.
			if (e instanceof IllegalCharsetNameException) {
				getRequest().setAttribute("errorMessage", "publish.data.invalid.charset");
			} else {
				getRequest().setAttribute("errorMessage", e.getMessage());
			}
			getRequest().setAttribute("title", "");
			if ((frame != null) && (!frame.equalsIgnoreCase("null"))) {
				getRequest().setAttribute("frame", frame);
				getRequest().setAttribute("incl", "/ui/base/db/importData/DataFileUpload.jsp");
				getRequest().setAttribute("mapInstanceKey", mapInstanceKey);
				forward("/ui/custom/Wizard.jsp");
			} else {
				getRequest().setAttribute("center", "/ui/base/db/importData/DataFileUpload.jsp");
				forward("/ui/base/db/importData/PublishDataService.jsp");
			}
		}
	}

	/**
	 * Runs the three sniffers in a fixed order: string delimiter, then field delimiter, then
	 * decimal delimiter. The decimal sniffer needs the field delimiter. After each of the first
	 * two, a set errorMessage means the helper has already forwarded to the upload page, so the
	 * method returns rather than forwarding a second time.
	 */
	public void processRedirectCommand() throws Exception {
		File file = (File) getRequest().getSession().getAttribute("uploadFile");
		String dEncoding = getRequest().getParameter("dEncoding");

		String stringDelimiter = getPossibleStringDelimiter(file, dEncoding);
		if (getRequest().getAttribute("errorMessage") != null)
			return;
		else {
			getRequest().setAttribute("stringDelimiter", stringDelimiter);
		}

		String fieldDelimiter = determinedFieldDelimiter(file, dEncoding);
		if (getRequest().getAttribute("errorMessage") != null)
			return;
		else {
			getRequest().setAttribute("fieldDelimiter", fieldDelimiter);
		}

		getRequest().setAttribute("decimalDelimiter", determinedDecimalDelimiter(file, dEncoding, fieldDelimiter));
		getRequest().setAttribute("fileName", getRequest().getParameter("fileName"));
		getRequest().setAttribute("significantName", getRequest().getParameter("significantName"));
		getRequest().setAttribute("title", "");
		getRequest().setAttribute("fileEncoding", dEncoding);

		String frame = getRequest().getParameter("frame");
		// When the parameter is missing or "null", a "frame" request attribute set earlier in this
		// request decides the layout.
		if (((frame == null) || (frame.equalsIgnoreCase("null"))) && (getRequest().getAttribute("frame") != null))
			frame = (String) getRequest().getAttribute("frame");
		if ((frame != null) && (!frame.equalsIgnoreCase("null"))) {
			getRequest().setAttribute("frame", frame);
			getRequest().setAttribute("incl", "/ui/base/db/importData/ExportSpecifications.jsp");
			String mapInstanceKey = getRequest().getParameter("mapInstanceKey");
			getRequest().setAttribute("mapInstanceKey", mapInstanceKey);
			forward("/ui/custom/Wizard.jsp");
		} else {
			getRequest().setAttribute("center", "/ui/base/db/importData/ExportSpecifications.jsp");
			forward("/ui/base/db/importData/PublishDataService.jsp");
		}
	}

	/**
	 * Tries tab, then ";", then ",". For each it reads the first two lines and counts the pieces
	 * String.split makes, and accepts the first delimiter whose counts are equal and not 1. For
	 * example, "a;b;c" over "1;2;3" gives 1 and 1 for tab, which is rejected, and then 3 and 3 for
	 * ";", so ";" is returned. Tab is returned as the word "tab", which the later steps map back
	 * to "\t". On failure the method forwards to the upload page and returns ",".
	 */
	private String determinedFieldDelimiter(File file, String fileEncoding) throws Exception {
		String delimiter = "\t";
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		try {
			int lineOne = 0;
			int lineTwo = 0;

			try {
				fis = new FileInputStream(file);
				isr = new InputStreamReader(fis, fileEncoding);
				reader = new BufferedReader(isr);
				for (int i = 0; i < 2; i++) {
					String line = reader.readLine();
					// A file with fewer than two lines ends here. The exception message
					// "line=null" becomes errorMessage.
					if (line == null)
						throw new NullPointerException("line=" + line);
					if (i == 0)
						lineOne = line.split(delimiter).length;
					else
						lineTwo = line.split(delimiter).length;
				}
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception ex) {
					}
				}
				if (isr != null) {
					try {
						isr.close();
					} catch (Exception ex) {
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ex) {
					}
				}
			}
			// A count of 1 on both lines means the delimiter appears in neither line, so equal
			// counts alone are not enough.
			if (lineOne == lineTwo && lineOne != 1) {
				// This check may set errorMessage and forward without throwing. The delimiter is
				// still returned, and processRedirectCommand catches the error through the
				// attribute.
				checkFirstLineColumnName(file, delimiter, fileEncoding);
				return "tab";
			}
			// Each pass reopens the file, so every test starts from the first line.
			delimiter = ";";
			try {
				fis = new FileInputStream(file);
				isr = new InputStreamReader(fis, fileEncoding);
				reader = new BufferedReader(isr);
				for (int i = 0; i < 2; i++) {
					String line = reader.readLine();
					if (i == 0)
						lineOne = line.split(delimiter).length;
					else
						lineTwo = line.split(delimiter).length;
				}
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception ex) {
					}
				}
				if (isr != null) {
					try {
						isr.close();
					} catch (Exception ex) {
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ex) {
					}
				}
			}
			if (lineOne == lineTwo && lineOne != 1) {
				checkFirstLineColumnName(file, delimiter, fileEncoding);
				return delimiter;
			}
			delimiter = ",";
			try {
				fis = new FileInputStream(file);
				isr = new InputStreamReader(fis, fileEncoding);
				reader = new BufferedReader(isr);
				for (int i = 0; i < 2; i++) {
					String line = reader.readLine();
					if (i == 0) {
						lineOne = line.split(delimiter).length;
					} else {
						lineTwo = line.split(delimiter).length;
					}
				}
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception ignore) {
					}
				}
				if (isr != null) {
					try {
						isr.close();
					} catch (Exception ignore) {
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ignore) {
					}
				}
			}
			if (lineOne == lineTwo && lineOne != 1) {
				checkFirstLineColumnName(file, delimiter, fileEncoding);
				return delimiter;
			} else {
				// None of the three delimiters gave matching counts, so this message key becomes
				// errorMessage in the catch below.
				throw new Exception("publish.data.invalid.file.type");
			}
		} catch (Exception e) {
			getRequest().setAttribute("errorMessage", e.getMessage());
			getRequest().setAttribute("title", "");
			String frame = getRequest().getParameter("frame");
			if ((frame != null) && (!frame.equalsIgnoreCase("null"))) {
				getRequest().setAttribute("frame", frame);
				getRequest().setAttribute("incl", "/ui/base/db/importData/DataFileUpload.jsp");
				String mapInstanceKey = getRequest().getParameter("mapInstanceKey");
				getRequest().setAttribute("mapInstanceKey", mapInstanceKey);
				forward("/ui/custom/Wizard.jsp");
			} else {
				log.error(e);
				getRequest().setAttribute("center", "/ui/base/db/importData/DataFileUpload.jsp");
				forward("/ui/base/db/importData/PublishDataService.jsp");
			}
			// This value is returned only after the error page has been forwarded. Callers must
			// rely on the errorMessage attribute, not on the result.
			return ",";
		} finally {
			// Closes the streams of the last pass again. They were already closed in that pass's
			// inner finally.
			if (fis != null) {
				fis.close();
			}
			if (isr != null) {
				isr.close();
			}
		}
	}

	/**
	 * Returns false as soon as a character above 127 is found, so only ASCII names pass. An empty
	 * name returns true.
	 */
	private boolean isValidColumnName(String column) throws Exception {
		char[] charArray = column.toCharArray();
		for (int c = 0; c < charArray.length; c++) {
			if (charArray[c] > 127)
				return false;
		}
		return true;
	}

	/**
	 * Checks that the charset is supported and that the file has at least two lines. Only the
	 * second line is inspected: a double quote anywhere in it wins over a single quote, and null
	 * means neither appears. null is also returned after an error has been forwarded.
	 */
	private String getPossibleStringDelimiter(File file, String fileEncoding) throws IOException, IllegalCharsetNameException, Exception {
		String stringDelimiter = null;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		String frame = getRequest().getParameter("frame");
		try {
			boolean isSupported = Charset.isSupported(fileEncoding);
			if (!isSupported)
				throw new IllegalCharsetNameException(fileEncoding);
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis, fileEncoding);
			reader = new BufferedReader(isr);

			String s = reader.readLine();
			if (s == null)
				throw new Exception("publish.data.invalid.file.type");

			String line = reader.readLine();
			if (line == null)
				throw new Exception("publish.data.invalid.file.type");
			// A second line of exactly one character is reported as an invalid charset.
			if (line.length() == 1)
				throw new IllegalCharsetNameException(fileEncoding);
			if (line != null) {
				if (line.indexOf("\"") != -1)
					stringDelimiter = "\"";
				else if (line.indexOf("'") != -1)
					stringDelimiter = "'";
			}

		} catch (IllegalCharsetNameException e) {
			getRequest().setAttribute("errorMessage", "publish.data.invalid.charset");
			getRequest().setAttribute("title", "");
			if ((frame != null) && (!frame.equalsIgnoreCase("null"))) {
				getRequest().setAttribute("frame", frame);
				getRequest().setAttribute("incl", "/ui/base/db/importData/DataFileUpload.jsp");
				String mapInstanceKey = getRequest().getParameter("mapInstanceKey");
				getRequest().setAttribute("mapInstanceKey", mapInstanceKey);
				forward("/ui/custom/Wizard.jsp");
			} else {
				getRequest().setAttribute("center", "/ui/base/db/importData/DataFileUpload.jsp");
				forward("/ui/base/db/importData/PublishDataService.jsp");
			}
		} catch (Exception e) {
			// Appending "" turns a null message into the text "null". This keeps errorMessage
			// non-null, so processRedirectCommand still stops.
			getRequest().setAttribute("errorMessage", e.getMessage() + "");
			getRequest().setAttribute("title", "");
			if ((frame != null) && (!frame.equalsIgnoreCase("null"))) {
				getRequest().setAttribute("frame", frame);
				getRequest().setAttribute("incl", "/ui/base/db/importData/DataFileUpload.jsp");
				String mapInstanceKey = getRequest().getParameter("mapInstanceKey");
				getRequest().setAttribute("mapInstanceKey", mapInstanceKey);
				forward("/ui/custom/Wizard.jsp");
			} else {
				getRequest().setAttribute("center", "/ui/base/db/importData/DataFileUpload.jsp");
				forward("/ui/base/db/importData/PublishDataService.jsp");
			}
		} finally {
			if (fis != null) {
				fis.close();
			}
			if (isr != null) {
				isr.close();
			}
		}
		return stringDelimiter;
	}

	/**
	 * Tokenizes the second line with the field delimiter and skips tokens that start with a quote.
	 * It counts tokens containing '.' in p and the remaining tokens containing ',' in v, and
	 * returns "," only when v > p; a tie keeps ".". For example, with ";" the line
	 * "x;1,5;2,75;3.0" gives p=1 and v=2, so "," is returned. When the field delimiter is ",", no
	 * token can hold a comma, so the result is ".".
	 */
	private String determinedDecimalDelimiter(File file, String fileEncoding, String fieldDelimiter) throws IOException, IllegalCharsetNameException,
			Exception {
		String decimalDelimiter = ".";
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		String frame = getRequest().getParameter("frame");
		try {
			boolean isSupported = Charset.isSupported(fileEncoding);
			if (!isSupported)
				throw new IllegalCharsetNameException(fileEncoding);
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis, fileEncoding);
			reader = new BufferedReader(isr);
			reader.readLine();
			String line = reader.readLine();
			if (line.length() == 1)
				throw new IllegalCharsetNameException(fileEncoding);
			if (line != null) {
				int p = 0;
				int v = 0;
				// Only the local parameter is remapped. StringTokenizer treats each character of
				// the delimiter string as a separator and skips empty tokens.
				if (fieldDelimiter.equals("tab"))
					fieldDelimiter = "\t";
				StringTokenizer st = new StringTokenizer(line, fieldDelimiter);
				int count = st.countTokens();
				for (int i = 0; i < count; i++) {
					String value = st.nextToken().trim();
					if (value.startsWith("\"") || value.startsWith("'"))
						continue;
					try {
						if (value.indexOf(".") != -1)
							p++;
						else if (value.indexOf(",") != -1)
							v++;
					} catch (NumberFormatException ignore) {
					}
				}
				if (p < v)
					decimalDelimiter = ",";
			}
		} catch (IllegalCharsetNameException e) {
			getRequest().setAttribute("errorMessage", "publish.data.invalid.charset");
			getRequest().setAttribute("title", "");
			if ((frame != null) && (!frame.equalsIgnoreCase("null"))) {
				getRequest().setAttribute("frame", frame);
				getRequest().setAttribute("incl", "/ui/base/db/importData/DataFileUpload.jsp");
				String mapInstanceKey = getRequest().getParameter("mapInstanceKey");
				getRequest().setAttribute("mapInstanceKey", mapInstanceKey);
				forward("/ui/custom/Wizard.jsp");
			} else {
				getRequest().setAttribute("center", "/ui/base/db/importData/DataFileUpload.jsp");
				forward("/ui/base/db/importData/PublishDataService.jsp");
			}
		} catch (Exception e) {
			getRequest().setAttribute("errorMessage", e.getMessage());
			getRequest().setAttribute("title", "");
			if ((frame != null) && (!frame.equalsIgnoreCase("null"))) {
				getRequest().setAttribute("frame", frame);
				getRequest().setAttribute("incl", "/ui/base/db/importData/DataFileUpload.jsp");
				String mapInstanceKey = getRequest().getParameter("mapInstanceKey");
				getRequest().setAttribute("mapInstanceKey", mapInstanceKey);
				forward("/ui/custom/Wizard.jsp");
			} else {
				getRequest().setAttribute("center", "/ui/base/db/importData/DataFileUpload.jsp");
				forward("/ui/base/db/importData/PublishDataService.jsp");
			}
		} finally {
			if (fis != null) {
				fis.close();
			}
			if (isr != null) {
				isr.close();
			}
		}
		return decimalDelimiter;
	}

	/**
	 * Requires the first line to be a header row: each token is typed with defineFieldType, and
	 * the first numeric token raises "noColumnName". That error is not rethrown. It becomes
	 * errorMessage, the upload page is forwarded, and the method returns normally.
	 */
	private void checkFirstLineColumnName(File file, String delimiter, String fileEncoding) throws Exception {
		@SuppressWarnings("unused")
		FileReader fileReader = null;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		String frame = getRequest().getParameter("frame");
		try {
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis, fileEncoding);
			reader = new BufferedReader(isr);
			String line = reader.readLine();
			StringTokenizer st = new StringTokenizer(line, delimiter);
			while (st.hasMoreElements()) {
				String field = st.nextToken().trim();
				field = field.replace(delimiter.charAt(0), ' ');
				@SuppressWarnings("rawtypes")
				Class clazz = defineFieldType(field.trim());
				// a numeric value in the first line means it holds no column names
				if (clazz == String.class) {
					continue;
				} else {
					throw new Exception("noColumnName");
				}
			}
		} catch (Exception e) {
			getRequest().setAttribute("errorMessage", e.getMessage());
			getRequest().setAttribute("title", "");
			if ((frame != null) && (!frame.equalsIgnoreCase("null"))) {
				getRequest().setAttribute("frame", frame);
				getRequest().setAttribute("incl", "/ui/base/db/importData/DataFileUpload.jsp");
				String mapInstanceKey = getRequest().getParameter("mapInstanceKey");
				getRequest().setAttribute("mapInstanceKey", mapInstanceKey);
				forward("/ui/custom/Wizard.jsp");
			} else {
				getRequest().setAttribute("center", "/ui/base/db/importData/DataFileUpload.jsp");
				forward("/ui/base/db/importData/PublishDataService.jsp");
			}
		} finally {
			if (fis != null) {
				fis.close();
			}
			if (isr != null) {
				isr.close();
			}
		}
	}

	/**
	 * Tries Integer, then Double, and falls back to String. For example, "12" gives Integer, "1.5"
	 * gives Double, "1,5" gives String and "" gives String. Double parsing also accepts forms such
	 * as "NaN" or "5d", which are then treated as numbers.
	 */
	@SuppressWarnings("rawtypes")
	private Class defineFieldType(String value) {
		Class clazz = String.class;
		try {
			new Integer(value);
			clazz = Integer.class;
		} catch (NumberFormatException ignore) {
			try {
				new Double(value);
				clazz = Double.class;
			} catch (NumberFormatException ignore2) {
			}
		}
		return clazz;
	}

	/**
	 * Builds a Properties set from the stored file's path and the delimiters the user confirmed
	 * (dString, dField, dDecimal), plus significantName and fileEncoding. dString
	 * "noStringDelimiter" leaves stringDelimiter out, and dField "tab" becomes "\t". The factory
	 * picks a builder; field names are read first, then types, and the boolean from
	 * initializeFieldType decides success. On success the DataSource is stored in the session for
	 * processDataFormSubmitCommand.
	 */
	public void processParseFieldAndTypeDataCommand() throws Exception {
		File file = (File) getRequest().getSession().getAttribute("uploadFile");
		DataSource dataSource = null;
		Properties prop = new Properties();
		// Properties rejects null values, so the parameters copied here with setProperty must be
		// present or a NullPointerException is thrown.
		prop.setProperty("fileName", getRequest().getParameter("fileName"));
		prop.setProperty("filePath", file.getAbsolutePath());

		if (!getRequest().getParameter("dString").equals("noStringDelimiter"))
			prop.setProperty("stringDelimiter", getRequest().getParameter("dString"));
		String df = getRequest().getParameter("dField");
		if (df.equalsIgnoreCase("tab"))
			df = "\t";
		prop.setProperty("fieldDelimiter", df);
		prop.setProperty("decimalDelimiter", getRequest().getParameter("dDecimal"));

		prop.setProperty("significantName", getRequest().getParameter("significantName"));
		prop.setProperty("fileEncoding", getRequest().getParameter("fileEncoding"));

		boolean noException = true;
		try {
			DataSourceBuilder dsBuilder = FactoryDataSourceBuilder.create(prop);
			dataSource = dsBuilder.create();

			dataSource.initializeFieldName();
			noException = dataSource.initializeFieldType();
		} catch (IllegalCharsetNameException icne) {
			noException = false;
			getRequest().setAttribute("errorMessage", "publish.data.invalid.charset");
		} catch (Exception ex) {
			noException = false;
			log.error("", ex);
			getRequest().setAttribute("errorMessage", "publish.data.invalid.file.type");
		}

		String frame = getRequest().getParameter("frame");
		if (((frame == null) || (frame.equalsIgnoreCase("null"))) && (getRequest().getAttribute("frame") != null))
			frame = (String) getRequest().getAttribute("frame");
		String page = null;
		String title = null;
		String mapInstanceKey = getRequest().getParameter("mapInstanceKey");
		if (mapInstanceKey != null)
			getRequest().setAttribute("mapInstanceKey", mapInstanceKey);
		String center = null;
		String incl = null;
		String errorMessage = null;
		if (noException) {
			getRequest().getSession().setAttribute("dataSource", dataSource);
			title = "";
			try {
				if ((frame != null) && (!frame.equalsIgnoreCase("null"))) {
					incl = "/ui/base/db/importData/DataFileFieldList.jsp";
					page = "/ui/custom/Wizard.jsp";
				} else {
					center = "/ui/base/db/importData/DataFileFieldList.jsp";
					page = "/ui/base/db/importData/PublishDataService.jsp";
				}
			} catch (IllegalCharsetNameException icne) {
				errorMessage = "publish.data.invalid.charset";
				center = "/ui/base/db/importData/DataFileUpload.jsp";
				page = "/ui/base/db/importData/PublishDataService.jsp";
			}
		} else {
			if ((frame != null) && (!frame.equalsIgnoreCase("null"))) {
				incl = "/ui/base/db/importData/DataFileUpload.jsp";
				page = "/ui/custom/Wizard.jsp";
			} else {
				center = "/ui/base/db/importData/DataFileUpload.jsp";
				page = "/ui/base/db/importData/PublishDataService.jsp";
			}
		}
		// Prepare URL, in case of forward
		page = page + "?" + (frame == null ? "" : "frame=" + encodeParam(frame)) + (mapInstanceKey == null ? "" : "&mapInstanceKey=" + encodeParam(mapInstanceKey))
				+ (center == null ? "" : "&center=" + center) + (incl == null ? "" : "&incl=" + incl) + (title == null ? "" : "&title=" + title);

		// On error, a forward keeps the errorMessage request attribute for the page. On success, a
		// redirect makes the browser load the field list with a new request.
		if (getRequest().getAttribute("errorMessage") != null)
			forward(page);
		else {
			getResponse().sendRedirect(getRequest().getContextPath() + page);
		}
	}

	/**
	 * Reads the user's chosen types from parameters fieldType0 to fieldType(n-1), one per field of
	 * the session DataSource, which must be present. It then reads every value of every record so
	 * that any conversion failure shows up as errorMessage. On success it sets up a save-as file
	 * dialog in the session under "dataFileDialog". Both outcomes end in a redirect, and an error
	 * travels as the errorMessage URL parameter.
	 */
	public void processDataFormSubmitCommand() throws Exception {

		Principal caller = new PrincipalImpl("null");
		if (getRequest().getSession().getAttribute("user.principal") != null) {
			caller = (Principal) getRequest().getSession().getAttribute("user.principal");
		}

		String error = "ok";
		dataSource = (DataSource) getRequest().getSession().getAttribute("dataSource");
		Class[] fieldsType = new Class[dataSource.getFieldCount()];
		for (int i = 0; i < dataSource.getFieldCount(); i++) {
			String fieldType = getRequest().getParameter("fieldType" + i);
			fieldsType[i] = castFieldType(fieldType);
		}
		dataSource.setFieldsType(fieldsType);
		String errorMessage = null;
		try {
			RecordSet set = dataSource.getRecordSet();
			while (set.next()) {
				// values are read only to check the data types of the whole file
				for (int i = 0; i < fieldsType.length; i++) {
					set.get(i);
				}
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
		}
		String mapInstanceKey = getRequest().getParameter("mapInstanceKey");
		if (mapInstanceKey == null)
			mapInstanceKey = (String) getRequest().getAttribute("mapInstanceKey");

		String center = null;
		String incl = null;
		String page = null;
		String frame = getRequest().getParameter("frame");
		// The next page is SaveAs.jspf when every record was read and the field list when one
		// failed. Both variables get the encoded path, and the layout then nulls the one it does
		// not use.
		center = incl = URLEncoder.encode((errorMessage == null) ? "/ui/base/db/importData/SaveAs.jspf" : "/ui/base/db/importData/DataFileFieldList.jsp",
				"UTF-8");
		if ((frame != null) && (!frame.equalsIgnoreCase("null"))) {
			page = "/ui/custom/Wizard.jsp";
			center = null;
		} else {
			page = "/ui/base/db/importData/PublishDataService.jsp";
			incl = null;
		}
		// Prepare URL, in case of forward
		page = page + "?" + (frame == null ? "" : "frame=" + encodeParam(frame)) + (mapInstanceKey == null ? "" : "&mapInstanceKey=" + encodeParam(mapInstanceKey))
				+ (center == null ? "" : "&center=" + center) + (incl == null ? "" : "&incl=" + incl)
				+ (errorMessage == null ? "" : "&errorMessage=" + encodeParam(errorMessage));

		if (errorMessage == null) {
			HttpSession session = getRequest().getSession();
			HttpServletRequest request = getRequest();
			String baseHREF = getBaseHREF();
			Locale locale = SetLocaleTag.processLocale(request);
			ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.geobase.LocalString", locale);
			// The dialog saves rather than opens, allows one selection and shows no accept bar. It
			// posts to SaveAs.do, passing mapInstanceKey when present, and shows page as its page.
			GeobaseHandler handler = new GeobaseHandler((Principal) session.getAttribute("user.principal"), new SaveAsTableValidator());
			handler.setOpenDialog(false);
			handler.setMultiSelect(false);
			handler.setHttpSession(session);
			locale = SetLocaleTag.processLocale(getRequest());
			handler.setLocale(locale);

			String cssPath = NavigatorLocations.getCssLocation(request);
			handler.setStylesCSS(cssPath);

			handler.setAction(baseHREF + "/ui/base/pub/db/importData/SaveAs.do"
					+ (mapInstanceKey != null ? ("?mapInstanceKey=" + encodeParam(mapInstanceKey)) : ""));
			handler.setTarget("_self");

			handler.setWindowTitle(rb.getString("file_dialog.new_table.title"));
			handler.setPage(getBaseHREF() + page);
			handler.setAcceptBarVisible(false);
			session.setAttribute("dataFileDialog", handler);

			// The dialog's tree starts at the session-data root, named from the resource bundle
			// with a trailing "/".
			handler.setNodeList(rb.getString("root.httpSessionData.display.name") + "/");
			// Proposes a table name made of the significant name up to its first dot. For example,
			// "roads.csv" gives "roads", a name with no dot is used whole, and ".csv" gives "".
			String s = dataSource.getSignificantName();
			int i0 = 0;
			int i1 = s.indexOf(".");
			if (i1 == -1)
				i1 = s.length();

			String tableName = s.substring(i0, i1);
			List list = new LinkedList();
			list.add(tableName);
			handler.setSelectedFiles(list);
		}
		getResponse().sendRedirect(getRequest().getContextPath() + page);
	}

	/**
	 * String.valueOf turns null into "null" before UTF-8 encoding. This is why frame is compared
	 * with "null" throughout the class.
	 */
	private static String encodeParam(String value) throws IOException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * The raw authority includes any port and user-info part, and is compared without regard to
	 * case with the Host header. A relative Referer has no authority and, like an unparsable one,
	 * returns false.
	 */
	private boolean isSameHostReferer(String referer) {
		try {
			String authority = new URI(referer).getRawAuthority();
			return authority != null && authority.equalsIgnoreCase(getRequest().getHeader("HOST"));
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Built from the request scheme, the Host header and the context path. It gives the prefix for
	 * the dialog's action and page URLs.
	 */
	String getBaseHREF() {

		HttpServletRequest request = getRequest();
		return request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath();
	}

	/**
	 * Matches "INTEGER" and "DOUBLE" without regard to case and maps any other value to String. A
	 * missing fieldType parameter arrives as null and makes equalsIgnoreCase throw a
	 * NullPointerException.
	 */
	@SuppressWarnings("rawtypes")
	private Class castFieldType(String type) throws ClassNotFoundException {
		Class clazz = Class.forName("java.lang.String");
		if (type.equalsIgnoreCase("INTEGER")) {
			clazz = Class.forName("java.lang.Integer");
		} else if (type.equalsIgnoreCase("DOUBLE")) {
			clazz = Class.forName("java.lang.Double");
		}
		return clazz;
	}
}
