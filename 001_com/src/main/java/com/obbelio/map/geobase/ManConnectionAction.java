/*
 * Handles a Struts request that tests a manually entered database connection and lists its tables.
 * When the form carries a driver, execute picks a JDBC URL: a named pool, a typed URL, one from an
 * access-type helper, or one built from host, port and instance. selectAll then saves the settings
 * into the session Properties under dBconnectionProperties, opens the connection, records the
 * database version and returns the sorted table names. That call can replace the session
 * Properties object, so callers read it back from the session afterwards. Connection failures
 * become Struts error messages and a non-redirect forward to a fail page, while a toMiConnection
 * request copies the form fields into the session and forwards to that page without storing the
 * table list.
 */
package com.obbelio.map.geobase;

import com.obbelio.map.log.Constants;
import com.obbelio.util.Tools;
import com.zalberio.dp.conn.ConnectionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class ManConnectionAction extends Action implements Constants 
{
	private static Log log = LogFactory.getLog(ManConnectionAction.class);

	public ActionForward execute(ActionMapping mapping,
                             ActionForm form,
                             HttpServletRequest request,
                             HttpServletResponse response)
			throws IOException, ServletException {

		ManConnectionForm manConnectionForm = (ManConnectionForm) form;

		// May be null when no earlier step stored connection settings; selectAll then creates a
		// new object and stores it in the session.
		Properties dBconnectionProperties = (Properties) request.getSession().getAttribute("dBconnectionProperties");
 
		ActionErrors errors = new ActionErrors();

		List list =null ;
		// Only a submitted driver triggers a connection test; without one, list stays null and is
		// stored as null below, unless the toMiConnection branch returns first.
		if(manConnectionForm.getDriver() != null)
		{
                    try 
                    {
                        Hashtable sqlElement = buildConnElementsFromManConnection(manConnectionForm) ;
                        String url = null ;
                        // URL priority: a non-empty connection name wins and becomes a pool URL,
                        // such as jdbc:mipool:main for the name main. Next comes a non-empty typed
                        // URL, then one built from the session access type, and last one built
                        // from the driver, server, port and instance fields.
                        if(manConnectionForm.getConnectionName() != null && manConnectionForm.getConnectionName().length() > 0)
							url = "jdbc:mipool:"+manConnectionForm.getConnectionName() ;
						else if(manConnectionForm.getUrl() != null && manConnectionForm.getUrl().length() > 0)
						{
							url = manConnectionForm.getUrl() ;
						}
						else
						{
							// on regarde si jdbc personalise
							String accessType = dBconnectionProperties.getProperty("accessType") ;
							if(accessType != null)
							{
								// The helper reads its host, port and other settings from the
								// session Properties to build its URL string.
								HelperCommand helperCommand = AbstractHelperCommand.createHelperCommand(accessType);
								helperCommand.setProperties(dBconnectionProperties);
								url =helperCommand.createURLString() ;
							}
							else 
							{
								// on essay de fabriqué un url
								url = AbstractHelperCommand.createURLString(manConnectionForm.getDriver(), 
														manConnectionForm.getServerName(), 
														manConnectionForm.getPort(), 
														manConnectionForm.getInstance()) ;
							}
						}
						// buildConnElementsFromManConnection never adds a url key, so it must be
						// put here before selectAll reads it.
						sqlElement.put( "url", url);
						list = selectAll( sqlElement , dBconnectionProperties, request) ;
						// Read back because saveProperties inside selectAll stores its Properties
						// in the session, and that is a new object when none existed before.
						dBconnectionProperties = (Properties) request.getSession().getAttribute("dBconnectionProperties");
                    }
                    catch (ClassNotFoundException cnfe) 
                    {
                        log.error("", cnfe);
                        errors.add("driverFail",
                               new ActionMessage(
                               "error.com.obbelio.map.geobase.manConnectionAction.cnfException"));

                        String path = mapping.findForward("/map.geobase.ManConnection.fail").getPath();

                        // A false redirect flag forwards within the same request, so the saved
                        // errors and the errors attribute reach the fail page.
                        ActionForward actionForward = new ActionForward(path, false);

						saveErrors(request, errors);
						request.setAttribute("errors","yes") ;
						return actionForward;
                      
                    }
                    catch (SQLException sqle) 
                    {
                        log.error("", sqle);
                        errors.add("driverFail",
                               new ActionMessage("error.com.obbelio.map.geobase.manConnectionAction.sqlExeption"));

                        String path = mapping.findForward("/map.geobase.ManConnection.fail").getPath();

                        ActionForward actionForward = new ActionForward(path, false);

						saveErrors(request, errors);
						request.setAttribute("errors","yes") ;
						return actionForward;
                      
                    }			
					
                    catch (Exception e) 
                    {
                        log.error("", e);
                        errors.add("miConnectionKey",new ActionMessage("error.com.obbelio.map.geobase.autoConnectionAction.miConnectionKey"));
                        String path = "" ;
						
						// Any other failure, including one from helper creation or URL building,
						// goes to the toMiConnection forward when the request carries a
						// fromUpdateMiConnection parameter, and to the fail forward otherwise.
						if(request.getParameter("fromUpdateMiConnection") == null)
							path = mapping.findForward("/map.geobase.ManConnection.fail").getPath();
						else
							path = mapping.findForward("/map.geobase.ManConnection.toMiConnection").getPath();
                        ActionForward actionForward = new ActionForward(path, false);

						saveErrors(request, errors);
						request.setAttribute("errors","yes") ;
						return actionForward;
					}
		}
		// Reached after a successful test or when no driver was submitted; a table list built
		// above is not stored in the session on this path.
		if(request.getParameter("toMiConnection") != null && request.getParameter("toMiConnection").equals("yes"))
		{					
			// Read again so this branch works on the object selectAll may have just placed in the
			// session.
			dBconnectionProperties = (Properties) request.getSession().getAttribute("dBconnectionProperties");
			if(dBconnectionProperties == null)
			{
				dBconnectionProperties = new Properties();
				request.getSession().setAttribute("dBconnectionProperties", dBconnectionProperties);
			}
			// Only non-null form values are copied, so fields the form left null keep their
			// earlier session values.
			if(manConnectionForm.getUrl() != null)
				dBconnectionProperties.put("url",manConnectionForm.getUrl());
			if(manConnectionForm.getDriver() != null)
				dBconnectionProperties.put("driver",manConnectionForm.getDriver());
			if(manConnectionForm.getUser() != null)
				dBconnectionProperties.put("user",manConnectionForm.getUser());
			if(manConnectionForm.getPassword() != null)
				dBconnectionProperties.put("password",manConnectionForm.getPassword());
			if(manConnectionForm.getServerName() != null)
				dBconnectionProperties.put("host",manConnectionForm.getServerName());
			if(manConnectionForm.getInstance() != null)
				dBconnectionProperties.put("instance",manConnectionForm.getInstance());
			if(manConnectionForm.getPort() != null)
				dBconnectionProperties.put("port",manConnectionForm.getPort());

			request.setAttribute("dbConnectionWizard","true");
			String path = mapping.findForward("/map.geobase.ManConnection.toMiConnection").getPath();
			return new ActionForward(path, false);
		}
		
		// Stores the sorted names from selectAll, or null when no driver was submitted.
		request.getSession().setAttribute("dbTableNameList",list) ;				
		ConnectionUtil.setDbAccesTypeToSession(request.getSession(), dBconnectionProperties) ;
		
        String path = mapping.findForward("/map.geobase.ManConnection.success").getPath();

		return new ActionForward(path, false);
	}

	private Properties verifyParams(Hashtable sqlElement, HttpServletRequest request)
    {
	  return (Properties) request.getSession().getAttribute("dBconnectionProperties");
	}

    /**
     * Treats an empty string like null and reports whether the two values differ: ("", null) gives
     * false, ("a", "") gives true and ("a", "b") gives true.
     */
    private boolean itemChanged(String item1, String item2)
    {
      if(item1 != null && item1.equals(""))
        item1=null ;
      if(item2 != null && item2.equals(""))
        item2=null ;
	  
	if((item1!= null && item2==null) || (item1==null && item2 !=null) || (item1 != null && item2 !=null && !item1.equals(item2)))
        return true ;
      return false ;
    }

    private boolean connectionChanged(Hashtable sqlElement, Properties prop)
    {
        return false ;
    }
	 

	/**
	 * Saves the connection settings, connects, stores the product version in the session
	 * Properties and returns the table names sorted. ClassNotFoundException and SQLException from
	 * loading the driver or connecting reach the caller, which maps them to error messages.
	 */
	public List selectAll (Hashtable connElements, Properties prop, HttpServletRequest request) throws  SQLException, 
																														ClassNotFoundException, 
																														Exception {
	
			File fileProp = new File(Tools.getString("filesHome"), "/WEB-INF/classes/com/obbelio/map/geobase/wizard.properties") ;
			InputStream is = null ;

			Properties propwiz = new Properties() ;
			// A missing or unreadable wizard.properties only leaves propwiz empty, because read
			// and close errors are ignored.
			if (fileProp.exists())
			{
				try {
					is = new FileInputStream(fileProp) ;
					propwiz.load(is) ;
				} 
				catch (IOException ex) 
				{
				}
				finally 
				{
					if (is != null) 
					{
						try {
							 is.close() ;
						}
						catch (IOException ex) 
						{
						}
					}
				}
			}

        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null ;
        ResultSet mdsys = null;
        ResultSet allTypes = null;
        ResultSetMetaData rsmd = null;

        String serverName = (String)connElements.get("host");
        String driver = (String)connElements.get("driver");
				String user = (String)connElements.get("user");
				String password = (String)connElements.get("password");
        String url = (String)connElements.get("url");
								
				String instance = (String)connElements.get("instance");
				String port = (String)connElements.get("port");

				// saveProperties may store a new Properties object in the session, so prop is read
				// back from there before database.version is set on it.
				saveProperties(serverName, driver, user, password, url, instance, port, prop, request) ;
				prop = (Properties) request.getSession().getAttribute("dBconnectionProperties");
		List list = null;

		try {
            // Loads the driver class named by the form; an unknown name throws
            // ClassNotFoundException before any connection is attempted.
            Class.forName(driver);
					// Pool URLs go through ConnectionFactory with empty Properties, so the form's
					// user and password are passed only to direct DriverManager connections.
					if(url.indexOf("jdbc:mipool:") != -1)
						connection = com.zalberio.dp.conn.ConnectionFactory.getConnection(url,new Properties()) ;
					else
						connection = DriverManager.getConnection(url, user, password);

            statement = connection.createStatement();

						DatabaseMetaData dbmd = connection.getMetaData();
						prop.setProperty("database.version", dbmd.getDatabaseProductVersion() );
						
						// A failure while listing tables is logged and yields an empty list, so
						// the connection test still counts as successful.
						try
						{
							list = AutoConnectionAction.getTables(dbmd, user) ; 
						}
						catch (SQLException sqle) 
						{ list = new ArrayList();
              log.error("Unable to populate available tables list", sqle);
            }
        } 
		finally 
		{
            // Close errors are swallowed so they cannot replace an exception from the try block;
            // if that block throws, the method leaves here and the sort is skipped.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }

                if (mdsys != null) {
                    mdsys.close();
                }

                if (allTypes != null) {
                    allTypes.close();
                }

                if (statement != null) {
                    statement.close();
                }

                if (connection != null) {
                    connection.close();
                }
            }
			catch (Exception e) {}
        }

		// trier la liste
        String[] sorted = (String[])list.toArray(new String[0]) ;
        // toArray into a String array requires every element to be a String. Natural order is
        // case-sensitive, so b, a, B sorts to B, a, b because uppercase letters come before
        // lowercase.
        Arrays.sort( sorted) ;
        list = new ArrayList();
        for (int i = 0; i < sorted.length; i++) {
            list.add(sorted[i]);
        }   

        return list;
    }

	/**
	 * Copies the form fields into a Hashtable, replacing each null with an empty string because
	 * Hashtable does not accept null values; the url key is left for execute to add.
	 */
	private Hashtable buildConnElementsFromManConnection(ManConnectionForm form) throws Exception
	{
		Hashtable el = new Hashtable();
		String serverName = (form.getServerName() != null) ? form.getServerName() : "" ;
        el.put( "host", serverName);
		
		String driver = (form.getDriver() != null) ? form.getDriver() : "" ;
        el.put( "driver", driver);
				
	String user = (form.getUser() != null) ? form.getUser() : "" ;
        el.put( "user", user);
				
	String password = (form.getPassword() != null) ? form.getPassword() : "" ;
        el.put( "password", password);
								
	String port = (form.getPort() != null) ? form.getPort() : "" ;
        el.put( "port", port);
				
	String instance = (form.getInstance() != null) ? form.getInstance() : "" ;
        el.put( "instance", instance);
				
	String url = "" ;
        
		return el ;
	}
 
	/**
	 * Writes each non-null argument into prop, creating prop when it is null, and always stores
	 * the result in the session under dBconnectionProperties. Empty strings count as values and
	 * overwrite earlier ones. The manualConnection flag is set when the request carries that
	 * parameter and is not removed here when the parameter is absent.
	 */
	public void saveProperties(String serverName, String driver, String user, String password, 
													String url, String instance, String port, Properties prop, HttpServletRequest request)
	{
		if(prop == null)
			prop = new Properties() ;
		if(serverName != null)
			prop.setProperty("host",serverName);
		if(driver != null)
			prop.setProperty("driver",driver);
		if(user != null)
			prop.setProperty("user",user);
		if(password != null)
			prop.setProperty("password",password);				
		if(url != null)
			prop.setProperty("url",url);
		if(instance != null)
			prop.setProperty("instance",instance);
		if(port != null)
			prop.setProperty("port",port);

		if(request.getParameter("manualConnection") != null)
		{			
			prop.setProperty("manualConnection","true");
		}
		request.getSession().setAttribute("dBconnectionProperties",prop) ; 
	}

	private String createURL(String name, String port, String instance, String user, String password, String urlPattern)
	{
		String concatUrl = "" ;
		 urlPattern = replaceFirstOccurenceInString(urlPattern, "|name|", name) ;
		 urlPattern = replaceFirstOccurenceInString(urlPattern, "|port|", port) ;
		 urlPattern = replaceFirstOccurenceInString(urlPattern, "|instance|", instance) ;
		concatUrl = urlPattern ;
		return concatUrl ;

	}

	/**
 	 * Cette methode remplace la premiere occurence de la 2e string dans une premiere
 	 * exemple: 
 	 * 	wholeString =  monami && tabtab && topspin
     *  oldString = tab
	 * 	newString = climbing
	 * resultat : monami && climbingtab && topspin
	 *
	 */
	private String replaceFirstOccurenceInString(String wholeString, String oldString, String newString)
	{

		if(wholeString == null) return null ;
		// An empty replacement is refused, so a token cannot be removed: (a|port|b, |port|, empty)
		// returns a|port|b unchanged.
		if(newString == null || oldString == null || newString.length() == 0 || oldString.length() == 0)
			return wholeString ;

    	int index = wholeString.indexOf(oldString);
		if(index == -1 ) return wholeString  ; // string to replace don't exist
		String beforeOld = wholeString.substring(0,index) ;
		// Adding the length of oldString to index skips exactly the replaced text: in ab|port|c
		// the index is 2 and the length 6, so only c is kept after it.
		String afterOld = wholeString.substring(index+oldString.length()) ;

		wholeString = beforeOld + newString + afterOld ;
		return wholeString ;
	}
 
}
