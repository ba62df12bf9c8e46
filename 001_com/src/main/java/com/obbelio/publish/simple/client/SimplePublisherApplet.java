/*
 * Bridges page JavaScript to the publishing workflow: init loads localized strings for the
 * preferredLocale parameter and creates the PublisherCoordinator, which initialize then uses to
 * parse any workspace file named by a page parameter before telling the page it is ready.
 * browseFile runs a file dialog on its own thread and passes the chosen path to a named JavaScript
 * callback, saving the directory in a cookie that seeds the next dialog.
 */
package com.obbelio.publish.simple.client;

import com.obbelio.map.publisher.client.FileDialogListener;
import com.obbelio.map.publisher.client.FileDialogThread;
import com.obbelio.map.publisher.client.PublisherContext;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimplePublisherApplet extends Applet
{
	private static Log log = LogFactory.getLog(SimplePublisherApplet.class);
	public PublisherContext context = new PublisherContext();
	public PublisherCoordinator coordinator = null;
	private ResourceBundle rb = null;
	private Locale locale = null;

	/**
	 * Any exception is only logged, and the coordinator is created after the bundle lookup, so
	 * initialize and browseFile depend on this method completing.
	 */
	public void init()
	{
		try
		{
			log.info("init()");
			
			// set locale
			this.locale = getLocale(getParameter("preferredLocale"));
			rb = ResourceBundle.getBundle("com.obbelio.publish.simple.client.LocaleStrings", locale);
			
			coordinator = new PublisherCoordinator(this, locale);

			this.setLocation(400, 400);
			this.setBounds(500, 500, 5, 5);
		}
		catch(Exception e)
		{
			log.error("", e);
		}
	}

	public void initialize()
	{
		log.info("initialize()");

		if(getParameter("workspaceFile") != null)
			coordinator.processFileSelection(getParameter("workspaceFile"));

		this.setLocation(400, 400);
		this.setBounds(500, 500, 5, 5);
		this.repaint();

		JSObject.getWindow(this).eval("parent.publisherAppletReady()");
	}

	public void browseFile(String callback)
	{
		final JSObject window = JSObject.getWindow(this);
		log.info("browseFile() window: " + window);

		final JSObject myDocument = (JSObject)window.getMember("document");

		FileDialogThread dialog = new FileDialogThread();
		dialog.addFileDialogListener(new FileDialogListener()
		{
			public void fileChoosedEvent(String filePath)
			{
				try
				{
					if(filePath != null)
					{
						// Backslashes are doubled before the other escapes so the backslashes
						// those escapes add are not doubled again; C:\a"b becomes C:\\a\"b inside
						// the literal.
						String path = filePath.replaceAll("\\\\", "\\\\\\\\");
						// escape for use inside a JS string literal
						String literal = path.replace("\"", "\\\"").replace("'", "\\'")
							.replace("\r", "\\r").replace("\n", "\\n")
							.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
						window.eval(callback + "(\"" + literal + "\");");
						window.eval("window.focus();");

						// The directory cookie expires one month from now.
						Calendar c = Calendar.getInstance();
						c.add(Calendar.MONTH, 1);
						// Keeps everything through the last separator of either kind;
						// C:\maps\x.WOR gives C:\maps\, and a path with no separator gives an
						// empty directory.
						String directory = filePath.substring(0,
							Math.max(filePath.lastIndexOf('\\'), filePath.lastIndexOf('/')) + 1);
						myDocument.setMember("cookie", "workspaceDirectory=" + directory + "; expires="
							+ c.getTime().toString());
					}
					else
					{
						window.eval(callback + "();");
					}
				}
				catch(Throwable e)
				{
					log.error(e);
				}
			}
		});

		// The remembered directory prefixes the filter, so the dialog starts there, matching *.WOR
		// unless the ext parameter overrides it.
		String path = getCookie("workspaceDirectory") != null ? getCookie("workspaceDirectory")
			: "";
		String extension = getParameter("ext");
		if(extension == null)
			extension = "*.WOR";
		dialog.setExt(path + extension);

		dialog.setTitle(rb.getString("fileDialog.title"));

		Thread thread = new Thread(dialog);
		thread.start();
	}

	public String getCookie()
	{
		try
		{
			JSObject myBrowser = JSObject.getWindow(this);
			JSObject myDocument = (JSObject)myBrowser.getMember("document");
			String myCookie = (String)myDocument.getMember("cookie");

			// An empty cookie, or any failure reading it, yields "?", so callers never get null or
			// an empty string.
			if(myCookie.length() <= 0)
				return "?";
			else
				return myCookie;
		}
		catch(Exception e)
		{
			log.error("Error getting cookie.", e);

			return "?";
		}
	}

	public String getCookie(String name)
	{
		String myCookie = getCookie();

		String search = name + "=";

		if(myCookie.length() > 0)
		{
			// For "workspaceDirectory=C:\maps\; x=1" this returns C:\maps\, stopping at the next
			// semicolon or at the end.
			int offset = myCookie.indexOf(search);
			if(offset != -1)
			{
				offset += search.length();
				int end = myCookie.indexOf(";", offset);
				if(end == -1)
					end = myCookie.length();
				return myCookie.substring(offset, end);
			}
			else
				System.out.println("Did not find cookie: " + name);
		}

		return null;
	}

	public URL getDocumentBase()
	{
		try
		{
			// The baseHREF parameter replaces the real document base; a malformed value gives
			// null.
			return new URL(getParameter("baseHREF"));
		}
		catch(MalformedURLException e)
		{
			log.error("URL problem", e);

			return null;
		}
	}
	
	public static Locale getLocale(String preferredLocale)
	{
		
		// The literal text "null" is treated like a missing parameter.
		if(preferredLocale == null || preferredLocale.equals("null"))
			return Locale.getDefault();
		
		String lang = null;
		String country = null;
		
		// Only the first underscore splits: "fr_CA" gives fr and CA, "fr" gives fr with an empty
		// country, "en_US_x" gives country "US_x".
		int index = preferredLocale.indexOf("_");
		lang = preferredLocale.substring(0).trim();
		country = "";
		
		if(index!=-1)
		{
			lang = preferredLocale.substring(0, index).trim();
			country = preferredLocale.substring(index+1).trim();
		}
		
		return new Locale(lang, country);		
	}
}
