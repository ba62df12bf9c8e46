/*
 * Handles an address search submission. It finds the SSD file named by the form's description
 * within its root folder, parses it, and passes that document with the form's address fields to a
 * GeocoderClient. It then cuts the geocode response down to one page, using the firstFeatureIndex
 * parameter and the result.number bundle entry. The form and the paged response go into the
 * session, and the action redirects to the default forward with the map key, paging values and
 * stylesheet names in the query string.
 */
package com.obbelio.map.tools.find.geocoder;

import com.obbelio.geocoder.GeocoderClient;
import com.obbelio.geocoder.response.GeocodeResponseHelper;
import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.server.MapStore;
import com.obbelio.util.ParserHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;

public class AddressSearchAction extends Action {
  
  private static final Log log = LogFactory.getLog(AddressSearchAction.class);
  
  public static int perPage = 10;
  
  public ActionForward execute(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response) throws IOException,
      ServletException {
    try{
        // cast the form to an AddressSearchElement
      AddressSearchElement ase = (AddressSearchElement)form;
      
      MapStore.getMapWrapper(ase.getMapInstanceKey(), request.getSession());
      
      Map searchMap = initSearchValueMap(ase);
      
      String ssdPath = ase.getDescription();
      
      RootReference rootRef = new RootReference();
      // The description must contain a path separator, and its first segment names the root
      // folder. With no separator, indexOf gives -1, substring throws, and the catch below
      // rethrows it wrapped in a RuntimeException.
      String pathTo = ssdPath.substring(0,ssdPath.indexOf(File.separator));
      // The French folder label is mapped to the English folder name before it is resolved against
      // the root.
      if("Fichiers des projets".equalsIgnoreCase(pathTo))
        pathTo = "Projects Files";
      
      String file = pathTo + ssdPath.substring(ssdPath.indexOf(File.separator),ssdPath.length());
      String basePath = rootRef.getAbsolutePathFromRootDependantPath(pathTo);
      ssdPath = rootRef.getAbsolutePathFromRootDependantPath(file);
      log.debug("ssdPath="+ssdPath);
      File ssdFile = new File(ssdPath);
      // This rejects a root segment of "." or "..", and any file whose canonical path leaves the
      // resolved root folder, before anything is parsed.
      if(".".equals(pathTo) || "..".equals(pathTo) || !isInsideFolder(new File(basePath), ssdFile))
        throw new IOException("SSD file is outside of its folder: " + file);
      ParserHelper helper = new ParserHelper();
      Document ssd = helper.getDOM(ssdFile);
      
      GeocoderClient gClient = new GeocoderClient(searchMap, ssd);
      Document geoResp = gClient.getGeocodeResponse();
            
      // read the number of results shown per page
      ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.find.find");
      
      // This local shadows the static perPage; the bundle value must parse as an integer.
      int perPage = new Integer(rb.getString("result.number")).intValue();
      
      //find the number of candidates found
      int howMany = getNumberCandidateFinded(geoResp);
        
      // An empty parameter means the first page; a missing parameter makes parseInt throw.
      int first =  "".equalsIgnoreCase(request.getParameter("firstFeatureIndex"))?0:Integer.parseInt(request.getParameter("firstFeatureIndex"));
        
      // howMany becomes the number of candidates from first onward, capped at first + perPage + 1
      // when more than a page remain. Example: 35 found, first 10, perPage 10 gives 25, then 21;
      // with 15 found it gives 5, unchanged.
      howMany = (howMany - first);
     
      if(howMany > perPage)
        howMany = first + perPage + 1;
              
      GeocodeResponseHelper grh = new GeocodeResponseHelper();
      // geoResp is replaced by the document GeocodeResponseHelper builds from first and perPage,
      // and that is what the session keeps.
      geoResp = grh.getDocument(first, perPage, geoResp);
      
      //the default value for the firstFeatureIndex is 0
      String page = "".equalsIgnoreCase(request.getParameter("firstFeatureIndex"))?"0":(request.getParameter("firstFeatureIndex"));
      
      String path = mapping.findForward("default").getPath() + 
      "?mapInstanceKey=" + ase.getMapInstanceKey() + 
      "&firstFeatureIndex=" + page + 
      "&howManyFeature=" + howMany + 
      "&xslFile=AddressResult.xsl&xslToolTips=AddressResultToolTips.xsl";
      path+="&type="+"addressSearch";
       request.getSession().setAttribute("optionType", "AddressSearchElementOption");
      
      request.getSession().setAttribute("addressSearch", ase);
      request.getSession().setAttribute("searchOption", ase);
      request.getSession().setAttribute("xmlSearchResult", geoResp);
      
      
      // The redirect flag makes the browser issue a new request, so results reach the next page
      // only through the session attributes set above.
      return new ActionForward(path,true);
    }catch(UnauthorizedException e){
      throw new ServletException(e);
    }catch(Exception ex){
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Builds the key/value map handed to GeocoderClient. The province must have the country:region
   * form used for AddressSearchElement's region values, and only the part after the first colon is
   * sent: c1:r1 yields r1. A value with no colon throws ArrayIndexOutOfBoundsException.
   */
  private Map initSearchValueMap(AddressSearchElement form){
    
    Map map = new HashMap();
    
    map.put("adress1", form.getAddress());
    map.put("adress2", form.getAddress2());
    map.put("city", form.getCity());
    map.put("country", form.getCountry());
    String prov = (form.getProvince().split(":"))[1];
    map.put("region", prov);
    map.put("postalCode", form.getPostalCode());
    return map;
  }
  
  /**
   * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
   * separator in the prefix stops a sibling such as /data/ab from passing for base /data/a; the
   * base itself is also accepted.
   */
  private static boolean isInsideFolder(File base, File file) throws IOException{
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.equals(basePath) || filePath.startsWith(prefix);
  }
  
  /**
   * Reads the numberOfAddresses attribute of the response list with JXPath and parses it as an
   * integer, so a non-numeric value throws and execute wraps it.
   */
  private int getNumberCandidateFinded(Document response)throws Exception{
    JXPathContext context = JXPathContext.newContext(response);
    String value = (String)context.getValue("GeocodeResponse/GeocodeResponseList/@numberOfAddresses");
    
    log.debug("numberOfAddresses="+value);
    return new Integer(value).intValue();
  }
  
}
