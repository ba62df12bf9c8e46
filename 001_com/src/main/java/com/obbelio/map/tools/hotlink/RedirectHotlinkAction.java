/*
 * Picks where the browser goes for a hotlink: from search results in the request attribute
 * elements when present, otherwise from the hotlink request parameter. A found link that parses as
 * a URL is sent through the default forward with url and mapInstanceKey parameters, the ones
 * HotlinkProxyAction reads. An empty or malformed link goes to the no-hotlink forward.
 */
package com.obbelio.map.tools.hotlink;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class RedirectHotlinkAction extends Action{

	  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		  
		  String hotlink = "";
		  boolean hotFinded = false;
			ActionErrors errors = new ActionErrors();
			ActionForward actionForward = null;

		  List elements = (List)request.getAttribute("elements");
		  if(elements!= null){
			  
			  Iterator its = elements.iterator();
			  while(its.hasNext()){
				  HotLinkSearchResult hsr = (HotLinkSearchResult)its.next();
				  List results = hsr.getResults();
				  if(results.size()>0){
					  Iterator it = results.iterator();
					  while(it.hasNext()){
							List featureResults = (List)it.next();
							for(int k = 1; k < featureResults.size() && hotlink.equals(""); k++){
								hotlink = ((String)featureResults.get(k)).trim();
								if(!hotlink.equals("")) {
									break;
								}
							}
				  }
				  
					if(!hotlink.equals("")){
				  		break;
						}
				  }
			  }
			  
			  if(hotlink.equals("")){
					hotlink = mapping.findForward("map.tools.hotlink.SearchResultHotlink.no.hotlink").getPath();
					actionForward = new ActionForward(hotlink, true);
					response.setHeader("Connection", "close");
					return actionForward;
			  }
			  else{
				  try{
					  //Si l'url n'est pas valide il va lever l'exception MalformedURLException
					  new URL(hotlink);
					  
						String path = mapping.findForward("default").getPath() + "?url=" + URLEncoder.encode(hotlink, "utf-8") + "&mapInstanceKey=" + request.getParameter("mapInstanceKey");
						actionForward = new ActionForward(path, true);
						response.setHeader("Connection", "close");
						return (actionForward);	  
				  }catch(MalformedURLException e){
					  
						  	errors.add("MalformedURLException", new ActionMessage("error.com.obbelio.map.hotlink.MalformedURLException"));
							saveErrors(request, errors);
							hotlink = mapping.findForward("map.tools.hotlink.SearchResultHotlink.no.hotlink").getPath();
							// A forward rather than a redirect keeps the errors saved in the
							// request visible to the no-hotlink page.
							actionForward = new ActionForward(hotlink, false);
							return (actionForward);
						
					  
				  }
			  }
		  }else{
			hotlink = request.getParameter("hotlink");
			// A value starting with "/" is used as a path as it stands; any other value is wrapped
			// through the default forward like a search result.
			if(hotlink != null && !hotlink.startsWith("/")){
				hotlink = mapping.findForward("default").getPath() + "?url=" + URLEncoder.encode(hotlink, "utf-8") + "&mapInstanceKey=" + request.getParameter("mapInstanceKey");
			}
			actionForward = new ActionForward(hotlink, true);
		  }
			return actionForward;
	  }

}
