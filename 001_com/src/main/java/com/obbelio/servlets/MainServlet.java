/*
 * Front controller that maps the first path segment of a request to a CommandDispatcher class
 * found by reflection. At start-up, init reads a semicolon-separated prefixList of package names,
 * starts the daemon threads named in background.threads and publishes the formatting locale. Each
 * GET or POST then disables caching, settles the session locale, checks map access and dispatches.
 * processCommand tries the prefixes in list order, so the first prefix holding a matching
 * CommandDispatcher subclass wins; that dispatcher gets the request, response and servlet before
 * execute runs.
 */
package com.obbelio.servlets;

import com.obbelio.map.security.MapAccessControl;
import com.obbelio.util.Tools;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.JLabel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MainServlet extends HttpServlet
{
	private static Log log = LogFactory.getLog(MainServlet.class);
	private String[] prefix = null;
			
	public static final JLabel COMPONENT = new JLabel();

	public static String constructBaseHREF1(HttpServletRequest req)
	{
		String scheme = req.getScheme(); // http
		String servername = req.getHeader("HOST"); 
		String documentBase = Tools.getString("documentBase");
		String baseHREF = scheme + "://" + servername; 
		baseHREF += documentBase;
		return baseHREF;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		resp.setHeader("Cache-Control", "no-cache"); // HTTP 1.1
		resp.setHeader("Pragma", "no-cache "); // HTTP 1.0

		// Runs before dispatch so the session holds a preferredLocale by the time a command
		// executes.
		resolveLocale(req);

		try
		{
			processCommand(req, resp);
		}
		catch (IOException e)
		{
			// Every failure is logged here; IO and servlet exceptions are rethrown unchanged, and
			// anything else is wrapped in a ServletException to fit the method signature.
			log.error("", e);
			throw e;
		}
		catch (ServletException e)
		{
			log.error("", e);
			throw e;
		}
		catch (Exception e)
		{
			log.error("", e);
			throw new ServletException(e);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(req, resp);
	}

	public void init(ServletConfig conf) throws ServletException
	{
		super.init(conf);
	
		// Prefixes must be loaded before any request arrives, because processCommand loops over
		// them.
		initPrefix();
		
		initBackgroundThreads(conf);
		
		conf.getServletContext().setAttribute("formatingLocale", Tools.getString("formatingLocale", ""));
	}

	private void initPrefix()
	{
		String prefixList = getServletContext().getInitParameter("prefixList");
		
		// Tokens are package prefixes, so "a.b;c.d" gives {"a.b", "c.d"}; StringTokenizer drops
		// empty segments, and countTokens sizes the array exactly.
		StringTokenizer st = new StringTokenizer(prefixList, ";");
		
		prefix = new String[st.countTokens()];

		int i = 0;
		while(st.hasMoreTokens())
		{
			prefix[i] = st.nextToken();
			i++;
		}
	}

	private void initBackgroundThreads(ServletConfig conf)
	{
		String threads = conf.getServletContext().getInitParameter("background.threads");
		if(threads != null)
		{
			StringTokenizer st = new StringTokenizer(threads, ",");
			String threadClass = "";
			while(st.hasMoreTokens())
			{
				try 
				{
					threadClass = st.nextToken();
					if (log.isInfoEnabled()) log.info("Starting thread: " + threadClass);
					// Each listed class must be a Thread subclass with a public no-arg
					// constructor. Daemon status keeps these threads from holding the JVM open. A
					// failure for one class is logged and the loop moves on to the next.
					Thread thread = (Thread)Class.forName(threadClass).newInstance();
					thread.setDaemon(true);
					thread.start();
					if (log.isInfoEnabled()) log.info(threadClass + " started.");
				} 
				catch (Exception e) 
				{
					log.error("Error starting thread: " + threadClass, e);
				}
			}
		}
				
	}

	public void processCommand(HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
			try 
			{
				// Any exception from the access check ends the request with 401, before the path
				// is parsed.
				MapAccessControl.validateMapAccess(req, resp);
			} 
			catch (Exception e) 
			{
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			// A "PathInfo" request attribute takes precedence over the request's path info
			String command = null;
			String pathInfo = (String)req.getAttribute("PathInfo");
			if (pathInfo == null) pathInfo = req.getPathInfo();
			if (pathInfo == null) pathInfo = "";
			// Splits on '/' and drops empty segments, so "/Map/show" yields ["Map", "show"] and
			// the command is "Map"; an empty path yields no segments and a 404.
			StringTokenizer st = new StringTokenizer(pathInfo,"/");
			Vector pathInfoParams = new Vector();
			while(st.hasMoreTokens())
				pathInfoParams.addElement(st.nextToken());
			
			if (pathInfoParams.isEmpty())
			{
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			command = (pathInfoParams.elementAt(0)).toString();
	
			if (command != null)
			{
				// The name is checked before it becomes part of a class name passed to
				// Class.forName.
				if (!isCommandName(command))
				{
					throw new IOException("No valid class correspondance(reflection) : " + command);
				}
				// Look up the command dispatcher under each registered prefix in turn
				for (int i = 0; i < prefix.length; i++)
				{
					CommandDispatcher cmd = null;
					try
					{
						// For prefix "a.b" and command "Map" this loads a.b.MapCommandDispatcher.
						// If the class is missing, is not a CommandDispatcher, or lacks a public
						// no-arg constructor, the loop moves on to the next prefix.
						Class clazz = Class.forName(prefix[i] + "." + command + "CommandDispatcher");
						if (!CommandDispatcher.class.isAssignableFrom(clazz))
						{
							continue;
						}
						Constructor init = clazz.getConstructor((Class[]) null);
						cmd = (CommandDispatcher) init.newInstance((Object[]) null);
						
						cmd.setRequest(req);
						cmd.setResponse(resp);
						cmd.setServlet(this);
						// Returning right after execute means only one dispatcher runs per
						// request; other exceptions from construction or execute propagate to
						// doGet.
						cmd.execute();
						
						return;
					}
					catch (ClassNotFoundException e)
					{
						// try the next prefix
					}
					catch (NoSuchMethodException e)
					{
						// try the next prefix
					}
					
				}
				// No prefix matched, so the message lists every class name tried, joined by " or
				// ".
				StringBuffer prefixError = new StringBuffer(); 
				for (int i = 0; i < prefix.length; i++)
				{
					prefixError.append((prefix[i] + "." + command + "CommandDispatcher") + (i != prefix.length - 1 ? " or " : ""));
				}
				throw new IOException("No valid class correspondance(reflection) : " + prefixError.toString());
			}
	}

	/**
	 * Accepts a Java identifier that may also contain dots after its first character: "admin.Map"
	 * passes, while "1Map" and "" fail.
	 */
	private static boolean isCommandName(String name)
	{
		if (name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0)))
			return false;
		for (int i = 1; i < name.length(); i++)
		{
			if (!Character.isJavaIdentifierPart(name.charAt(i)) && name.charAt(i) != '.')
				return false;
		}
		return true;
	}
	
	protected void resolveLocale(HttpServletRequest req)
	{
	  // A parameter such as "fr_CA" splits at the first underscore into language "fr" and country
	  // "CA", while "fr" alone gives an empty country; the parsed locale overwrites any value
	  // already in the session.
	  String preferredLocale = req.getParameter("preferredLocale");
    if(preferredLocale != null)
    {
      String lang = preferredLocale;
      String country = "";

      int index = preferredLocale.indexOf("_");
      if(index != -1)
      {
        lang = preferredLocale.substring(0, index);
        country = preferredLocale.substring(index + 1);
      }

      req.getSession().setAttribute("preferredLocale", new Locale(lang, country));
    }
    else
    {
      // Now, has the value been previously set in the session?
      Locale locale = (Locale) req.getSession().getAttribute("preferredLocale");

      if(locale == null)
      {
        // Then by priority it will be the request locale
        req.getSession().setAttribute("preferredLocale", req.getLocale());
      }
    }

	}
}
