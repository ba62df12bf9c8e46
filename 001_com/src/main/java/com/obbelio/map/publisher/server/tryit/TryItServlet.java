/*
 * Serves a self-service sign-up form and processes its submission. A request without path info
 * forwards to the form page, and a first path segment of "process" runs the sign-up. Processing
 * first stores a generated password as a request attribute. It then creates a profile with two
 * roles, fetches this server's NotifyUser page and mails that HTML to the new user, and mails
 * every form field plus the password to a configured address. Each step that fails redirects to an
 * error page and rethrows, and processForm then deletes any profile already created. A successful
 * run redirects to the success page.
 */
package com.obbelio.map.publisher.server.tryit;

import com.obbelio.mail.ContentMimeBodyPart;
import com.obbelio.mail.MailMessage;
import com.obbelio.map.security.Profile;
import com.obbelio.util.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.mail.internet.InternetAddress;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TryItServlet extends HttpServlet
{	
  /**
   * Loaded once per servlet instance with the JVM default locale, so mail subjects do not follow
   * the session's preferredLocale.
   */
  private ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.publisher.server.tryit.LocalStrings");
  
  /**
  *
  * @param config a <code>ServletConfig</code> object to pass to the parent servlet..
  * @exception javax.servlet.ServletException in case of error.
  */	
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
  }
	
  public void destroy()
  {
		
  }
	  
  protected void processRequest(HttpServletRequest request,
  							    HttpServletResponse response)
  					  throws ServletException, IOException
  {
    // Only the first "/"-separated token is used, so "/process/extra" still selects processing. A
    // first segment other than "process" writes no response here.
    String pathinfo = (request.getPathInfo()!=null)?(new StringTokenizer(request.getPathInfo(), "/")).nextToken():null;
    
    if(pathinfo==null)
    {
      showForm(request, response);
    }
    else if(pathinfo.equals("process"))
    {
      processForm(request, response);
    }
  }
  
  // --------------------------------------------------- Pages View Methods
  private static final char[] ALPHABET = "abcdefghijklmnopqrstuvwxyz".toCharArray();
  /**
   * One generator shared by all requests; it supplies every random letter and digit of the
   * password.
   */
  private static final SecureRandom RANDOM = new SecureRandom();
  
  private void showForm(HttpServletRequest request,
					    HttpServletResponse response)
  				 throws ServletException, IOException
  {
    resolveLocale(request);
    getServletContext()
    	.getRequestDispatcher("/ui/base/publisher/tryit/Frame.jsp?page=/ui/base/publisher/tryit/TryItForm.jsp")
    	.forward(request, response);
  }
  
  private void redirect(HttpServletRequest request,
					    HttpServletResponse response,
					    String url)
  				 throws IOException
  {
    // Builds an absolute URL from the scheme, the client's Host header and the context path. The
    // page is passed as Frame.jsp's page parameter. Error targets append "&error=...", which
    // becomes a second query parameter.
    response.sendRedirect(request.getScheme() + "://"
        			 	  + request.getHeader("HOST")
        			 	  + request.getContextPath()
        			 	  + "/ui/base/publisher/tryit/Frame.jsp?page="
        			 	  + url);
  }
  
  private void processForm(HttpServletRequest request, HttpServletResponse response) 
  					throws ServletException, IOException
  {
    Profile profile = null;
    try
    {
      // Runs first because createUser, notifyUser and notifyAdministrator all read the "password"
      // attribute.
      setPassword(request);
      
      if((profile = createUser(request, response)) != null)
      {
        // The user mail is sent before the administrator's. If it fails, the administrator is not
        // notified and the new profile is deleted in the catch below.
        notifyUser(request, response);
        notifyAdministrator(request, response);
        
        // no error, show sucess page
        redirect(request, response, "/ui/base/publisher/tryit/Success.jsp");
      }
    }
    catch(Exception e)
    {
      try
      {
        // profile is non-null only when createUser returned. A failure inside createUser leaves it
        // null, and nothing is deleted.
        if(profile!=null)
          Profile.delete(profile.getLogin());
      }
      catch(Exception ee){}
    }
  }
  
  private void setPassword(HttpServletRequest request) throws Exception
  {
    String cie = request.getParameter("company").trim().toLowerCase();
    // Takes the trimmed, lower-cased company name, cut to at most 5 characters. For example, "
    // Alpine " becomes "alpin", followed by "00", three random letters and two digits, giving
    // something like "alpin00kdm58". The result is at most 12 characters long.
    String cieS = (cie.length()>5)?cie.substring(0,5):cie;
    
    request.setAttribute("password", cieS +
        				 "00" + 
        				 ALPHABET[RANDOM.nextInt(ALPHABET.length)] +
        				 ALPHABET[RANDOM.nextInt(ALPHABET.length)] +
        				 ALPHABET[RANDOM.nextInt(ALPHABET.length)] +
        				 RANDOM.nextInt(10) +
        				 RANDOM.nextInt(10) );
  }
  
  private Profile createUser(HttpServletRequest request,
					         HttpServletResponse response)
  					  throws Exception
  {
    try
    {
      // The trimmed mail parameter is the login. An existing login gets an error redirect and a
      // null return, so processForm stops without further steps.
      if(Profile.findByLogin(request.getParameter("mail").trim())!=null)
      {
        redirect(request, response,
        		 "/ui/base/publisher/tryit/Error.jsp&error=/ui/base/publisher/tryit/ErrorUserExists.jsp");
        return null;
      }

      Profile profile = new Profile();
      profile.setFirstName(request.getParameter("firstname").trim());
      profile.setLastName(request.getParameter("lastname").trim());
      profile.setLogin(request.getParameter("mail").trim());
      profile.setPassword((String) request.getAttribute("password"));
      profile.store();
      // Roles are added only after store has run.
      profile.addRole("Author");
      profile.addRole("KnownUser");
      return profile;
    }
    catch(Exception e)
    {
      redirect(request, response,
    		   "/ui/base/publisher/tryit/Error.jsp&error=/ui/base/publisher/tryit/ServerProblem.jsp");
      throw e;
    }
  }
  
  private void notifyAdministrator(HttpServletRequest request,
					               HttpServletResponse response)
  					   		throws Exception
  {
    try
    {
      StringBuffer sb = new StringBuffer();
      
      Enumeration en = request.getParameterNames();
      while(en.hasMoreElements())
      {
        String name = (String) en.nextElement();
        // One "name:value<BR>" line per form parameter. A parameter with several values shows only
        // its first.
        sb.append(name
        		  + ":"
        		  + request.getParameter(name)
        		  + "<BR>\r\n");
      }
      
      sb.append("password:" + (String) request.getAttribute("password"));
      
      String appName = Tools.getString("app.title");
      
      // The recipient and server settings come from the bundle keys notify.mail and notify.server.
      // Every "{0}" in the subject becomes the application title.
      MailMessage mail = new MailMessage
      						(rb.getString("notify.mail"),
      						 "",
      						 "",
      						 rb.getString("notify.admin.subject").replace("{0}", appName),
      						 appName,
      						 rb.getString("notify.server"));
      mail.addBodyPart(new ContentMimeBodyPart(sb.toString(), "text/html").getBodyPart());
      mail.send();
    }
    catch(Exception e)
    {
      redirect(request, response,
    		   "/ui/base/publisher/tryit/Error.jsp&error=/ui/base/publisher/tryit/ServerProblem.jsp");
      throw e;
    }
  }
  
  private void notifyUser(HttpServletRequest request,
					      HttpServletResponse response)
  					   throws Exception
  {
    try
    {
      // just to check the validity of the email
      InternetAddress.parse(request.getParameter("mail").trim(), true);
      
      // Targets this server's local address and port rather than the Host header. The login is
      // URL-encoded in UTF-8; the password attribute is appended as it stands.
      URL url = new URL(request.getScheme(), request.getLocalAddr(), request.getLocalPort(), new StringBuilder()
      	.append(request.getContextPath())
      		.append("/ui/base/publisher/tryit/NotifyUser.jsp")
      			.append("?login=").append(URLEncoder.encode(request.getParameter("mail").trim(), "UTF-8"))
      			.append("&password=").append((String) request.getAttribute("password"))
      	.toString());

      // Read with the platform default charset, each line re-terminated with "\n".
      BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
      String line = null;
      StringBuffer sb = new StringBuffer();
      try
      {
        while ((line = reader.readLine()) != null)
        {
          sb.append(line + "\n");
        }
      }
      finally
      {
        reader.close();
      }

      String appName = Tools.getString("app.title");

      MailMessage mail = new MailMessage(request.getParameter("mail").trim(),
          							  	 "",
          							  	 "",
          							  	 rb.getString("notify.user.subject").replace("{0}", appName),
          							  	 appName,
          							  	 rb.getString("notify.server"));
      mail.addBodyPart(new ContentMimeBodyPart(sb.toString(), "text/html").getBodyPart());
      mail.send();
    }
    catch(Exception e)
    {
      redirect(request, response,
    		   "/ui/base/publisher/tryit/Error.jsp&error=/ui/base/publisher/tryit/SendUserMailProblem.jsp");
      throw e;
    }
  }
  
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
	processRequest(request, response);
  }
	
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    processRequest(request, response);
  }
  
  public String getServletInfo()
  {
    return "Try It Servlet";
  }
  
  protected void resolveLocale(HttpServletRequest req)
  {
      String preferredLocale = req.getParameter("preferredLocale");
      if((preferredLocale!=null)&&(!preferredLocale.equals("")))
      {
	String lang = preferredLocale;
	String country = "";
	// Splits only at the first underscore. "fr_CA" gives language "fr" and country "CA", and a
	// plain "fr" gives an empty country.
	int index = preferredLocale.indexOf("_");
	if(index!=-1) 
	{
	  lang = preferredLocale.substring(0, index);
	  country = preferredLocale.substring(index+1);
	}
	
        req.getSession().setAttribute("preferredLocale",
        		                      new Locale(lang, country));
      }
      else
      {
        // Without a parameter, an existing session locale is kept, and only a new session gets the
        // request's locale. getSession creates the session if needed.
        if((Locale)req.getSession().getAttribute("preferredLocale") == null)
          req.getSession().setAttribute("preferredLocale", req.getLocale());
      }
  }
}
