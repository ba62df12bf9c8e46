/*
 * Guards the sample JSP pages under /ui/base/pub/samplesws, letting a request through only once a
 * WORLD project with its expected layers has been found on the web services whose root is held in
 * the session attribute pnsURL. The first matching request in a session runs the check through
 * SystemService, ProjectService, MappingSessionService and MapService. A success is cached in the
 * session attribute checkWorldExists, so later requests go straight down the chain. A missing
 * project or layer redirects to worldProjectNotFound.jsp. Exceptions are logged and forwarded to
 * unknownErrorRaised.jsp, with the exception stored as a request attribute, and requests outside
 * the sample pages get the same error forwarding.
 */
package com.obbelio.servlets;

import com.obbelio.map.ws.client.MapService;
import com.obbelio.map.ws.client.MapServiceServiceLocator;
import com.obbelio.map.ws.client.MappingSessionService;
import com.obbelio.map.ws.client.MappingSessionServiceServiceLocator;
import com.obbelio.map.ws.client.ProjectService;
import com.obbelio.map.ws.client.ProjectServiceServiceLocator;
import com.obbelio.map.ws.client.SystemService;
import com.obbelio.map.ws.client.SystemServiceServiceLocator;
import com.obbelio.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

/**
 * To check if world project is present
 */
public class WSSampleCheckFilter implements Filter
{
  private static Log log = LogFactory.getLog(WSSampleCheckFilter.class);
  protected FilterConfig filterConfig = null;
  /**
   * These are the index page, the redirect and forward targets and the project archive. The check
   * skips them; otherwise the redirect target, which matches the sample-page pattern itself, would
   * be checked again on every redirect.
   */
  protected List<String> skipUrls = Arrays.asList(new String[]{"/ui/base/pub/samplesws/index.jsp", "/ui/base/pub/samplesws/worldProjectNotFound.jsp", "/ui/base/pub/samplesws/ui/project/World.zip", "/ui/base/pub/samplesws/unknownErrorRaised.jsp"});
  
  public void destroy()
  {
    this.filterConfig = null;
  }


  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
  {
    HttpServletRequest httpServletRequest = (HttpServletRequest)request;
    HttpServletResponse httpServletResponse = (HttpServletResponse)response;

    // Absolute base for the redirects, built from the scheme, the HOST header and the context
    // path.
    String baseHREF = httpServletRequest.getScheme() + "://" + httpServletRequest.getHeader("HOST") + httpServletRequest.getContextPath();
      // Each service URL below is this root with /services/<ServiceName> appended.
      String basePath = (String)httpServletRequest.getSession().getAttribute("pnsURL");
    // Matches JSP paths such as "/app/ui/base/pub/samplesws/map/view.jsp": any word characters or
    // slashes, then the samples folder, then word characters, '+' or '/', ending in .jsp. A path
    // containing '-' or '.' before the suffix does not match and passes straight through.
    if(httpServletRequest.getRequestURI().matches("^([\\w/])*/ui/base/pub/samplesws(/)?([\\w+/]+)(\\.jsp)+$")
    		&& !  toSkip(httpServletRequest.getRequestURI()) )
    {
      // check whether the world project has already been validated in this session
      Boolean worldExists = (Boolean)httpServletRequest.getSession().getAttribute("checkWorldExists");
      MappingSessionServiceServiceLocator mappingSessionServiceLocator = null;
      MappingSessionService mss=null;
      String mapInstanceKey = null;
      
      // Only a missing attribute triggers the remote check.
      if (worldExists == null)
      {
        try
        {
        	SystemServiceServiceLocator systemServiceLocator = new SystemServiceServiceLocator();
            SystemService systemService = systemServiceLocator.getSystemService(new URL(basePath + "/services/SystemService"));
            // the account that lists the projects: settings samplesws.user and samplesws.password (config.properties)
            String user = Tools.getString("samplesws.user");
            // The password goes through the remote stringEncode call before it is sent to
            // getProjectList, while the user name is sent as read.
            String password = systemService.stringEncode(Tools.getString("samplesws.password"));
        	ProjectServiceServiceLocator projectServiceServiceLocator = new ProjectServiceServiceLocator();
        	ProjectService projectService = projectServiceServiceLocator.getProjectService(new URL(basePath + "/services/ProjectService"));
            String projectListXML = projectService.getProjectList(user, password);
            InputStream in = new ByteArrayInputStream(projectListXML.getBytes()); 
            DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            df.setFeature("http://xml.org/sax/features/external-general-entities", false);
            df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            df.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = df.newDocumentBuilder();
            Document dom = db.parse(in);
            // Succeeds if any Project element has a Name child equal to WORLD; if none does, the
            // request is redirected.
            NodeIterator node = XPathAPI.selectNodeIterator(dom.getDocumentElement(), "//Project[Name=\"WORLD\"]");
            if (node.nextNode()==null)
            {
            	httpServletResponse.sendRedirect(baseHREF + "/ui/base/pub/samplesws/worldProjectNotFound.jsp");
            }
            else
            {
            	mappingSessionServiceLocator = new MappingSessionServiceServiceLocator(); 
                mss = mappingSessionServiceLocator.getMappingSessionService(new URL(basePath + "/services/MappingSessionService"));
            	// Opening a map instance for WORLD yields the key that getMapInfo needs and that
            	// the finally block releases.
            	mapInstanceKey = mss.createMapInstanceKey(systemService.stringEncode("WORLD"));
            	MapServiceServiceLocator mapServiceServiceLocator = new MapServiceServiceLocator();
                MapService mapService = mapServiceServiceLocator.getMapService(new URL(basePath + "/services/MapService"));
                String mapInfoXML = mapService.getMapInfo(mapInstanceKey);
                in = new ByteArrayInputStream(mapInfoXML.getBytes());
                // A new builder from the same factory keeps the entity settings made above.
                db = df.newDocumentBuilder();
                dom = db.parse(in);
                NodeList nodeList = XPathAPI.selectNodeList(dom.getDocumentElement(), 
                		"//LayerInterface[@name='WORLDCAP' or @name='GRID10' or @name='WORLD' or @name='OCEAN']");
                // The node count must be exactly 4, so a missing layer fails, and so does a layer
                // name that appears twice.
                if (nodeList!=null && nodeList.getLength()==4)
                {
                	// Caching success here lets later requests in this session skip all the remote
                	// calls.
                	httpServletRequest.getSession().setAttribute("checkWorldExists", true);
                	chain.doFilter(request, response);
                }
                else
                	httpServletResponse.sendRedirect(baseHREF + "/ui/base/pub/samplesws/worldProjectNotFound.jsp");
            }
        } 
        catch (Exception ex)
        {
          log.error("error when validating world sample project.", ex);

          // The error page can read the failure from the "exception" request attribute.
          httpServletRequest.setAttribute("exception", ex);
          RequestDispatcher dispatcher = request.getRequestDispatcher("/ui/base/pub/samplesws/unknownErrorRaised.jsp");
          dispatcher.forward(request, response);
        }
        finally
        {
        	// Runs after success, redirect or failure alike, and releases the map session only if
        	// one was opened.
        	if (mss!=null && mapInstanceKey!=null)
        	{
        		mss.releaseMapSession(mapInstanceKey);
        	}
        }
      }
      else if(worldExists.booleanValue())
      {
        try 
        {
          chain.doFilter(request, response);
        } 
        catch (Exception ex)
        {
          log.error("error when validating world sample project.", ex);

          httpServletRequest.setAttribute("exception", ex);
          RequestDispatcher dispatcher = request.getRequestDispatcher("/ui/base/pub/samplesws/unknownErrorRaised.jsp");
          dispatcher.forward(request, response);
        }
      }
      else
      {
        // A session value of false redirects without checking again.
        httpServletResponse.sendRedirect(baseHREF + "/ui/base/pub/samplesws/worldProjectNotFound.jsp");
      }
    }
    // any other request
    else
    {
      try  
      {
        // Requests that are not sample pages, or that are in skipUrls, go straight down the chain.
        chain.doFilter(request, response);
      } 
      catch (Exception ex)
      {
        log.error("error when validating world sample project.", ex);

        httpServletRequest.setAttribute("exception", ex);
        RequestDispatcher dispatcher = request.getRequestDispatcher("/ui/base/pub/samplesws/unknownErrorRaised.jsp");
        dispatcher.forward(request, response);
      }
    }
  }

  /**
   * Uses a substring match, so "/ctx/ui/base/pub/samplesws/index.jsp" is skipped under any context
   * path.
   */
  private boolean toSkip(String url)
  {
	  for(String toskip: skipUrls)
	  {
		  if(url.contains(toskip))
		  {
			  return true;
		  }
	  }
	return false;
  }


  public void init(FilterConfig filterConfig) throws ServletException
  {
    // The config is kept until destroy clears it.
    this.filterConfig = filterConfig;
  }
}
