/*
 * Struts action that draws the current map of a token's session State into a temporary image file
 * and mails it as an HTML message. The map instance named by the state is sized from
 * map.email.size and drawn by MapUtils.getMapImage with the requested map type, basemap,
 * transparency and any feature array left in the session. The image is then embedded in an
 * HtmlEmail. The HTML body is fetched over HTTP from the application's own SendToFriendMail.jsp,
 * with the message text, sender and image content id as parameters. The temporary file is deleted
 * and the map instance key released on every exit, including failures.
 */
package com.obbelio.map.navigator.wsnav.emailMap;

import com.obbelio.applets.URLRewritingHelper;
import com.obbelio.map.navigator.wsnav.ConfigUtils;
import com.obbelio.map.navigator.wsnav.MapUtils;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.entity.State;
import com.obbelio.map.ws.entity.StateUtils;
import com.obbelio.util.Tools;
import com.zalberio.util.DoubleRect;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.mail.HtmlEmail;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;

/**
 * Sends a map image to a recipient.
 *
 */
public class sendEmailMapAction extends Action {
        private static final Log log = LogFactory.getLog ( sendEmailMapAction.class );
    /**
     * Handles the form posting to send to friend.
     *
     * @param actionMapping The ActionMapping used to select this instance.
     * @param actionForm    The ActionForm (ignored).
     * @param request       The HTTP request we are processing.
     * @param response      The HTTP response we are creating.
     * @return              Always null; failures are thrown.
     * @throws Exception    On errors.
     */
    public ActionForward 
    execute ( ActionMapping actionMapping, ActionForm actionForm,
    		  HttpServletRequest request, HttpServletResponse response
    		) throws Exception {

        String		token 			= request.getParameter("token");
		State		state			= ((State)request.getSession().getAttribute(token));
        // This key is handed back through StateUtils.releaseMapInstanceKey in the outer finally,
        // whatever happens afterwards.
        String      mapInstanceKey  = StateUtils.getMapInstanceKey ( state );
        try{
			MapWrapper  mapWrapper      = MapStore.getMapWrapper ( mapInstanceKey, null );        
	        Workspace   workspace       = mapWrapper.getWorkspace();
	        Locale      locale          = (Locale) Config.get ( request.getSession(), Config.FMT_LOCALE );
	        ResourceBundle bundle       = ResourceBundle.getBundle( "com.obbelio.map.tools.sendtofriend." + "client.sendtofriend", locale );
	
			String serverInfo = getServlet().getServletContext().getServerInfo();
			// The helper is told jrun only when the container's server info mentions it; every
			// other container is treated as tomcat.
			String serverName="jrun";
			if(serverInfo.toLowerCase().indexOf("jrun")==-1)
				serverName="tomcat";
			
	        // The suffix follows the state's mime type: anything containing png gives .png,
	        // everything else .gif; the same test picks the ImageIO format below.
	        File file = File.createTempFile(
	        		mapInstanceKey +"_"+ System.currentTimeMillis(),
	        		state.getConfig().getMimeType().toLowerCase().contains("png")
	        		? ".png"
	        		: ".gif");
	        URLRewritingHelper helper = 
	        	new URLRewritingHelper ( request.getSession().getId(), serverName );

	
	            // send the mail
	            // -------------
	            try {
	
	                HtmlEmail he = new HtmlEmail();
	                // Mail host and reply address come from global configuration, with the
	                // workspace's own property as the fallback.
	                he.setHostName( Tools.getString( "sendtofriend.mailhost", workspace.getProperty( "sendtofriend.mailhost")));
	                he.addTo(request.getParameter("receiverEmailMap"));
	                // The subject template receives the sender's name as {0} and the sender's
	                // address as {1}.
	                Object args[] = { request.getParameter("nameEmailMap"), request.getParameter("senderEmailMap") };
	                String subject= MessageFormat.format( bundle.getString( "emailMap.subject"), args);
	                he.setSubject(subject);
	                he.setFrom( Tools.getString( "sendtofriend.mailreply", workspace.getProperty( "sendtofriend.mailreply")));
					boolean transparent = "true".equals(request.getParameter("transparent"));
					String sMapType = request.getParameter("maptype");
					if(sMapType==null)sMapType="";
					String sBaseMap = request.getParameter("basemap");
					if(sBaseMap==null)sBaseMap="";
					Integer  transparency=null;
					// The transparency is floored and inverted into an opacity: 30.7 becomes 30
					// and is passed as 70; a missing or non-numeric value falls back to 50, which
					// also gives 50.
					try{
						transparency=(int)Math.floor(new Double(request.getParameter("transparency")));
					}catch(Exception e){
						log.error("The transparency value is incorrect, falling back to default value (50)",e);
						transparency=50;
					}
					// map.email.size holds WIDTHxHEIGHT; for 600x400 the device bounds are built
					// from 0, 0, 600 and 400.
					int x = Integer.parseInt( com.obbelio.map.navigator.wsnav.ConfigUtils.get("map.email.size") .split("[x]")[0]);
					int y= Integer.parseInt( com.obbelio.map.navigator.wsnav.ConfigUtils.get("map.email.size").split("[x]")[1]);
					mapWrapper.getMapJ().setDeviceBounds(new DoubleRect(0,0,x,y));
					JSONArray  array= null;
					int calls = 0;
					// Reads the feature array stored under features_ plus the token, at most 50
					// times back to back; if it never appears, null goes to the renderer, and the
					// attribute is removed either way so a later email cannot reuse it.
					while (array == null && calls < 50) {
						array = (JSONArray)request.getSession().getAttribute("features_" + token);
						calls++;
					}
					request.getSession().removeAttribute("features_" + token);
					OutputStream os = new FileOutputStream(file);
					try{
					boolean useSignature = true;
					mapWrapper.setAttribute("preferredLocale", request.getSession().getAttribute("preferredLocale"));
					 
					BufferedImage image = MapUtils.getMapImage(transparent,100-transparency,
					mapWrapper,					
					sMapType, 
					state.getConfig().getMimeType(),
					useSignature,
					sBaseMap, array);
					ImageIO.write(image,
						state.getConfig().getMimeType().toLowerCase().contains("png") ? "png" : "gif"
						,os);
					}finally{
						os.close();
					}
					// embed returns the content id that the HTML body must reference for the image
					// to show inline.
					String cid = he.embed(file, "Map");
					log.debug("email file: "+file);
					String localHost = request.getLocalAddr();
					if (localHost.indexOf(':') >= 0 && !localHost.startsWith("[")) {
						localHost = "[" + localHost + "]";
					}
					// The body comes from requesting the mail JSP on this same server; www and
					// webname are appended only when configured, and the session id is passed as
					// sessionInfoId.
					String urlS = request.getScheme()+"://"+localHost+":"+request.getLocalPort()+ request.getContextPath()+"/ui/base/sendtofriend/" + "SendToFriendMail.jsp" +
					"?mailtext=" + URLEncoder.encode(this.escapeTextButUseBR(request.getParameter("messageEmailMap")), "utf-8") +
					"&namefrom=" + URLEncoder.encode(request.getParameter("nameEmailMap"), "utf-8") +
					"&mailfrom=" + URLEncoder.encode(request.getParameter("senderEmailMap"), "utf-8") +
					(Tools.getString("sendtofriend.www", workspace.getProperty("sendtofriend.www" )) != null ?    ("&www=" + URLEncoder.encode(Tools.getString("sendtofriend.www", workspace.getProperty("sendtofriend.www" )), "utf-8")) : "") + 
					(Tools.getString("sendtofriend.webname", workspace.getProperty("sendtofriend.webname" )) != null ?    ("&webname=" + URLEncoder.encode(Tools.getString("sendtofriend.webname", workspace.getProperty("sendtofriend.webname" )), "utf-8")) : "") + 
					"&cid="+URLEncoder.encode(cid, "utf-8")+
					"&sessionInfoId="+request.getSession().getId();
					// The URLRewritingHelper, built from the session id and container name,
					// rewrites the URL before it is opened.
					URL url = helper.rewrite(new URL(urlS), null);
					BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(),"utf-8"));
					String line = null;
					StringBuffer sb = new StringBuffer();
					try{
					    // readLine strips line endings, so each line gets a newline back when
					    // appended.
					    while ((line = reader.readLine()) != null) {
					        sb.append(line+"\n");
					    }
					}finally{
						reader.close();
					}
					String body = sb.toString();
					he.setHtmlMsg(body);
	                he.send ();
	            
	            } catch (Exception e) {
	            	log.error("Unable to send email",e);
	                // Logged and rethrown, so the caller sees the failure after the finally below
	                // removes the temporary file.
	                throw e;
	
	            }finally{
	            	file.delete();
	            }
        
	            return null;
        }finally{
        	StateUtils.releaseMapInstanceKey ( state, mapInstanceKey );
        }
    	
    }
    
    /**
     * Escapes HTML special characters and turns each newline into <br>; ampersands are replaced
     * first so the entities added later are not escaped again. For example, a<b followed by a
     * newline becomes a&lt;b<br>. A null text is returned as null, and carriage returns are left
     * in place.
     */
    private String escapeTextButUseBR(String text) {

        if (text == null) {
            return text;
        }
        String newtext = text;
        newtext = newtext.replaceAll("[&]", "&amp;");
        newtext = newtext.replaceAll("[<]", "&lt;");
        newtext = newtext.replaceAll("[>]", "&gt;");
        newtext = newtext.replaceAll("[\"]", "&#034;");
        newtext = newtext.replaceAll("[']", "&#039;");
        newtext = newtext.replaceAll("\\n", "<br>");

        return newtext;
    }
}
