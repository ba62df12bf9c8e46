/*
 * Builds and edits the XML map definition behind a WMS table, whose root is MI_WMS_MapDefinition.
 * The document is either built from a GetCapabilities document, with layer boxes, styles and URLs
 * copied from it, or parsed from the table's XML file. Two JXPath contexts read the capabilities
 * and table documents, while the setters edit the table DOM directly, so getters see every edit at
 * once. setLayers moves existing Layer elements into a side document first, so layers that are
 * chosen again keep their settings. writeXMLFile saves the document next to the table file, with
 * the same base name and an .xml extension.
 */
package com.obbelio.map.om;

import com.obbelio.map.parser.wor.MapInfoTable;
import com.obbelio.map.wms.in.BoundingBox;
import com.obbelio.map.wms.in.WMSServer;
import com.obbelio.map.wms.in.WMSServerFactory;
import com.obbelio.util.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/*
 * manage reading a WMS AnyWhereMap table
 * 
 * 
 */
public class WMSTableServer extends AbstractWMSTable {
	
	private static final Log log = LogFactory.getLog(WMSTableServer.class);
	private final String XPATH_ROOT ="MI_WMS_MapDefinition";

	/**
	 * These suffixes are appended to the capabilities root tag name, which is read at run time, so
	 * the paths do not depend on what that root is called.
	 */
	private final String XPATH_CAPABILITIES ="/Capability";
	private final String XPATH_LAYER_NAME    ="//Layer/Name";
	private final String XPATH_SRS ="/SRS";
	private final String XPATH_LAYER_STYLES ="//Layer/Style";
	private final String XPATH_FORMAT ="/Image/@format";
	private final String XPATH_TRANSPARENCE ="/Image/@transparent";
	private final String XPATH_BGCOLOR ="/Image/@bgcolor";
	private final String XPATH_URL_GETMAP ="/HTTP/@GetMap";
	private final String XPATH_URL_GETCAPABILITIES ="/HTTP/@GetCapabilities";
	private final String XPATH_REQUEST ="/Request";
	private final String XPATH_REQUEST_OPERATION ="/Request/Operation";
	private final String XPATH_HREF ="/DCPType/HTTP/Get/OnlineResource/@xlink:href";

	/* les tags */
	
	private final String TAG_HTTP ="HTTP";
	private final String TAG_LAYER ="Layer";
  
	private final String TAG_SRS="SRS";
	private final String TAG_CRS="CRS";
	
	private final String TAG_NAME="Name";
	private final String TAG_IMAGE ="Image";
	private final String TAG_LATLONG_BOUNDING_BOX ="LatLonBoundingBox";
	
	private final String TAG_BOUNDING_BOX ="BoundingBox";
	private final String TAG_STYLE ="Style";
	

	private final String TAG_name="name";

	private final String ATT_FORMAT ="format";
	private final String ATT_TRANPARENT ="transparent";
	private final String ATT_BGCOLOR ="bgcolor";
	private final String ATT_GETMAP ="GetMap";
	private final String ATT_GETCAPABILITIES ="GetCapabilities";

	
	/**
	 * Both contexts wrap the live DOM documents, so an edit made through the DOM setters shows up
	 * in later JXPath reads.
	 */
	private JXPathContext capabilitiesContext;
	private JXPathContext wmsContext;
	private Document wmsTable = null;
	private Document capabilities = null;
	
	/**
	 * Holds deep copies of the Layer elements removed by the latest setLayers call; it is reset to
	 * null at the start of each call.
	 */
	private Document OLD_LAYERS;
	
	/**
	 * Taken from the capabilities version attribute, or from wms_version when the table is read
	 * from file; buildOperationXPath, createWMSTable and getCoordSysTag call methods on it, so it
	 * must be set before they run.
	 */
	private String serverVersion;

	/**
	 * Leaves both documents null; the table document is parsed from file once setMapInfoTable
	 * calls initWMSContext.
	 */
	public WMSTableServer() {
	
	}
	
	/**
	 * Create table from getCapabilities documents
	 * @param capabilities
	 */
	public WMSTableServer(Document capabilities){
		// The order matters: the context must exist before any getValue, serverVersion must be
		// read before buildOperationXPath and createWMSTable use it, and the table must exist
		// before setServerURL edits its HTTP element.
		this.capabilities=capabilities;
		this.initCapbilitiesContext();
		Element root = this.capabilities.getDocumentElement();
		String xPathRoot=root.getTagName();
        String xPath_root=xPathRoot + this.XPATH_CAPABILITIES;
        
		// For a root tag R this reads "R/@version".
		serverVersion =(String)capabilitiesContext.getValue(xPathRoot + "/@version");
		// With root R and version "1.1.1" this gives
		// "R/Capability/Request/GetCapabilities/DCPType/HTTP/Get/OnlineResource/@xlink:href".
		String xPath= xPath_root+buildOperationXPath("GetCapabilities");
        String href = (String) capabilitiesContext.getValue(xPath);
        
        this.createWMSTable();

        this.setServerURL(href);

		

	}
	
    /**
     * Versions listed in USE_OPERATION describe requests as Request/Operation[@name]
     * instead of Request/<operation>
     */
    private String buildOperationXPath( String operation){
    	
    	boolean useOperation = false;
   		String xPath="";
    	// The loop stops at the first match; surrounding blanks are trimmed before the version is
    	// compared.
    	for (int i=0;i<USE_OPERATION.length && !useOperation;i++){
    		if(serverVersion.trim().equals(USE_OPERATION[i])){
    			useOperation = true;
    		}
    	}
    	
    	// For "1.3.1" and GetMap this gives "/Request/Operation[@name='GetMap']" plus XPATH_HREF;
    	// for "1.1.1" it gives "/Request/GetMap" plus XPATH_HREF.
    	if(useOperation){
    		xPath = "/Request/Operation[@name='"+operation+"']"+XPATH_HREF;
    	}else{
    		xPath="/Request/"+operation+XPATH_HREF;
    	}
    	
    	return xPath;
    }
    private final String[] USE_OPERATION={"1.3.1","1.3.2"};
    
	private void createWMSTable(){
		try {
			// Any version that contains "1.3." is written as "1.3.0"; for example "1.3.2" becomes
			// "1.3.0", while "1.1.1" is kept as it is.
			String version = serverVersion.contains("1.3.")?"1.3.0":serverVersion;
			String doc_base ="<MI_WMS_MapDefinition version=\"1.0\" wms_version=\""+version+"\">"+
			"<Exception format=\"XML\"/>"+
			"<HTTP/>"+
			"<Image bgcolor=\"16777215\" transparent=\"true\"  format=\"image/gif\"/>"+
			"<"+TAG_SRS+"/>"+
			"</MI_WMS_MapDefinition>"; 
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			

			// The skeleton has one HTTP, one Image and one SRS element, and the setters below edit
			// item(0) of each; layers are added later by setLayers.
			this.wmsTable =  db.parse(new InputSource(new StringReader(doc_base)));
			this.initWMSContext();
		}catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 *   initialize Document from the tab file/specified path
	 *   
	 */
	private void initWMSContext(){
		try{
			// The file is parsed only when no table exists yet, so a table built from capabilities
			// is never replaced by a file.
			if(this.wmsTable==null){
				File[] files;		
				files = getAllFileDependencies();
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				
				// The second entry of getAllFileDependencies is read through preparedXMLFile,
				// which rewrites lowercase layer tags first.
				InputSource xml = preparedXMLFile(files[1]); 
				this.wmsTable = db.parse( xml);
			}
			//The root must be equal to 'MI_WMS_MapDefinition'
			wmsContext =JXPathContext.newContext(this.wmsTable);

		}catch (Exception e) {
			// Only the message is kept; the original exception is dropped.
			throw new RuntimeException(e.getMessage());
		}
	}
	
	
	/**
	 *   initialize the context of the GetCapabilities document
	 *   
	 */
	private void initCapbilitiesContext(){
		try{
			capabilitiesContext =JXPathContext.newContext(this.capabilities);
			// the xlink prefix of the href paths, whichever element of the document declares it
			capabilitiesContext.registerNamespace("xlink", "http://www.w3.org/1999/xlink");
		}catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	
	/**
	 * "1.1.1" gives SRS and "1.3.0" gives CRS; any version that contains none of the three
	 * prefixes gives null.
	 */
	public String getCoordSysTag(){
		if(serverVersion.contains("1.0.")||serverVersion.contains("1.1.")){
			return  TAG_SRS;				
		}else if(serverVersion.contains("1.3.")){
			return  TAG_CRS;
		}
		return null;
	}

	
	@Override
	public String getDefaultTabLoaderName() {
		return "com.obbelio.map.loader.WMSTabLoader";
	}

	
	@Override
	public void setMapInfoTable(MapInfoTable mapInfoTable){
		super.setMapInfoTable(mapInfoTable);
		this.initWMSContext();
		// a table read from its file: the version its document was written for
		if (serverVersion == null) {
			serverVersion = (String) wmsContext.getValue(XPATH_ROOT + "/@wms_version");
		}
	}

	/* ***************************************************
	 * 
	 * manage/reading WMS file
	 * 
	 * **************************************************
	 */
	
	/**
	 *  get OnLine Resource Element
	 * @return the GetCapabilities URL without a trailing '?'
	 */
	public String getServerURL(){
		String url =null;
		if (this.wmsContext != null) {
			// If no context exists yet, null is returned and the '?' step is skipped.
			url = (String) this.wmsContext.getValue(this.XPATH_ROOT + this.XPATH_URL_GETCAPABILITIES);
		}
			
		if(url != null && url.endsWith("?")){
			url =url.substring(0,url.length()-1);
		}
		
		return url;
	}

	/**
	 * 	
	 * 	return the list of available Layer
	 * 
	 * * @return List identifies list of available layers
	 */
	public List getLayers() {
		List layers = new ArrayList();
		try {
			// The root must be equal to 'MI_WMS_MapDefinition'

			if (wmsContext == null)
				this.initWMSContext();

			// The context is created on demand here, so layers can be listed straight after
			// construction; each Name text is returned in document order.
			Iterator it = wmsContext.iterate(XPATH_ROOT + XPATH_LAYER_NAME);

			while (it.hasNext()) {
				String name = (String) it.next();
				layers.add(name);
			}
		} catch (Exception e) {
			// A failure is only logged, so the list may be empty or hold only the names read
			// before the error.
			log.error(e);
		}
		return layers;
	}

	/**
	 * 	
	 * 	return the coordinate system
	 * 
	 * * @return String identifies coordinate system
	 */
	public String getCoordSys() {
		// Returns the text of the table's SRS element, which setCoordSys fills.
		return (String) this.wmsContext.getValue( XPATH_ROOT +XPATH_SRS);
	}
	  


	/**
	 * list of supported style for all layers
	 * @return list of style names
	 */
	public List getStyles(){
		List styles = new ArrayList();
		try {
			// The root must be equal to 'MI_WMS_MapDefinition'

			Iterator it = wmsContext.iterate(XPATH_ROOT + XPATH_LAYER_STYLES);

			while (it.hasNext()) {
				String style = (String) it.next();
				styles.add(style);
			}

		} catch (Exception e) {
			log.error(e);
		}
		return styles;
	}
	
	/**
	 * 	
	 * 	return the format used by the server on the network to get the WMS image
	 * 
	 * * @return String format used for the WMS request
	 */
	public String getFormat() {
		String format=null;
		format =(String)this.wmsContext.getValue(XPATH_ROOT+XPATH_FORMAT);
		return format;
	}

	/**
	 * 	
	 * set name of the file '<path>/name.xml and <path>/name.tab' 
	 * 
	 */
	public void setFile(String path ,String fileName){
		// For path "/d" and fileName "roads" the table file is "/d/roads.TAB".
		File tabFile =new File(path ,fileName+".TAB");
		
		this.setFile(tabFile);
		MapInfoTable miTable=getMapInfoTable();
		// setFile must run first, because the table it sets up is the one typed here; the XML path
		// is stored as the bare name, "roads.xml".
		miTable.setType("WMS");
		miTable.setSpecifiedPath(fileName+".xml");
		
	}
	
	/* ******************************************
	 * 
	 *  manage/writing WMS file to AnyWhereMap
	 * 
	 * ******************************************
	 */
	
    /**
     * set the Server URL to get map
     * @param capabilitiesServerURL
     */
    public void setServerURL( String capabilitiesServerURL){
    	
		// Needs the capabilities document, so it works only on an instance built from one.
		Element root = this.capabilities.getDocumentElement();
		String xPathRoot=root.getTagName();
        String xPath_root=xPathRoot + this.XPATH_CAPABILITIES;
        String xPath = xPath_root+buildOperationXPath("GetMap");
        
        // The GetMap href comes from the capabilities, whatever URL is passed in; the passed URL
        // is stored only as GetCapabilities.
        String href = (String) capabilitiesContext.getValue(xPath);
        

		
		NodeList nlImage = this.wmsTable.getElementsByTagName(TAG_HTTP);
		Element eHTTP =(Element) nlImage.item(0);
		
		eHTTP.setAttribute(ATT_GETCAPABILITIES,capabilitiesServerURL);
		eHTTP.setAttribute(ATT_GETMAP,href);
    }
    
    /**
     * set the CoordinateSystem associated  to all layers
     * @param srs
     */
    public void setCoordSys(String srs){
 		
		// The new text replaces the first child of the single SRS element, or is appended when
		// that element is still empty, so repeated calls keep exactly one value.
		Text  tSRS =this.wmsTable.createTextNode(srs);
		
		NodeList nlSRS = this.wmsTable.getElementsByTagName(TAG_SRS);
		Element eSRS =(Element) nlSRS.item(0);

		NodeList nlSRSText = eSRS.getChildNodes();
		Node nSRS =nlSRSText.item(0);
	
		if(nSRS!=null){
			eSRS.replaceChild(tSRS,nSRS);
		}else{
		    eSRS.appendChild(tSRS);
		}
    }

    /**
	 * 	
	 * set the coordinate system definition in MapBasic format
	 * 
	 */
	public void setCoordSysDefinition(String coordSysDef){
		this.getMapInfoTable().setCoordSysDefinition(coordSysDef);
	}		

	public void setLayers(String[]layerNames) {
		
		try{
			// Moves the current layers into OLD_LAYERS before the new list is built, so
			// getOldLayer below can find them by name.
			this.removeAllLayers();		

			Element root = this.wmsTable.getDocumentElement();
			for (int i = 0; i < layerNames.length; i++) {
				String layerName = layerNames[i];
			    // Reuse previous layer with the same name (if any)
			    Node oldLayer = getOldLayer(layerName);
	    
				// A layer that is not in the previous list is built fresh: a Name, an empty Style
				// that setStyle fills later, and boxes copied from the capabilities.
				if(oldLayer==null){
	
					// Create the Layers
					Element eLayer=this.wmsTable.createElement(TAG_LAYER);
	
					Element eName=this.wmsTable.createElement(TAG_NAME);
					Text tName = this.wmsTable.createTextNode(layerName);
					eName.appendChild(tName);
	
					eLayer.appendChild(eName);
					
					Element eStyle=this.wmsTable.createElement(TAG_STYLE);
					
					eLayer.appendChild(eStyle);
					
	    
					Element eLLBBox= this.getLongLatBBoxElement(layerName);
					
					if(eLLBBox!=null){
						// importNode deep-copies the element, because an element built in or taken
						// from another document cannot be appended directly.
						eLayer.appendChild(eLayer.getOwnerDocument().importNode(eLLBBox, true) );
					}
	    
					// null when the capabilities layer has no BoundingBox, in which case none is
					// added.
					Element eBBox= this.getBBoxElement(layerName);
					if(eBBox!=null){
						eLayer.appendChild(eLayer.getOwnerDocument().importNode(eBBox, true) );
					}				
					
					root.appendChild(eLayer);
				}else{
					// A layer that is chosen again keeps its earlier copy, style included.
					root.appendChild(root.getOwnerDocument().importNode(oldLayer, true) );
					
				}
			}
			    
		}catch(Exception e){
			log.error(e);
			// Logged and then rethrown wrapped, so the caller sees the failure.
			throw new java.lang.RuntimeException(e);
		}
	}
	  
	  
  /**
   * set the style (servername) associated to the Layer
   * @param layer
   * @param style
   */
  public void setStyle(String layer,String style){
	  Element eLayer=null;
      NodeList nlName = this.wmsTable.getElementsByTagName(TAG_NAME);
      // Only the first Name element whose text equals the layer is updated.
      for (int i = 0; i < nlName.getLength(); i++) {
        Node nName = nlName.item(i);
        Text tName = (Text) nName.getChildNodes().item(0);
        
        if (tName.getNodeValue().equals(layer)) {
          eLayer= (Element) nName.getParentNode();
          this.updateLayerStyle(eLayer,style);
          break;
        }
      }
  }
  /**
   * update the WMS file with selected style
   * @param eLayer
   * @param style
   */
  private  void updateLayerStyle(Element eLayer,String style ){
		// Replaces the first text child of the layer's first Style element, or appends the text
		// when that Style is still empty.
		Text  tStyle =this.wmsTable.createTextNode(style);
		NodeList nlStyle = eLayer.getElementsByTagName(TAG_STYLE);

		Element eStyle =(Element) nlStyle.item(0);

		NodeList nlStyleText = eStyle.getChildNodes();
		Node nStyle =nlStyleText.item(0);
	
		if(nStyle!=null){
			eStyle.replaceChild(tStyle,nStyle);
		}else{
		    eStyle.appendChild(tStyle);
		}
  }
  
  /**
   * return the style (servername),associated to specified Layer
   * @param layer
   * @return style name associated to layer
   */
  public String getStyle(String layer){
	// the layer name is passed as a variable, not concatenated into the expression
	this.wmsContext.getVariables().declareVariable("layer", layer);
	// The variable stays declared on the shared context and is overwritten by each call; the text
	// of the first matching Layer's Style is returned.
	String xPath="//Layer[Name = $layer]/"+TAG_STYLE+"/text()";
    return (String)this.wmsContext.getValue(xPath);
  }

	public void setBackgroundColor(String bgColor) {
		// Each Image setter edits the single Image element of the skeleton, item(0).
		NodeList nlImage = this.wmsTable.getElementsByTagName(TAG_IMAGE);
		Element eImage = (Element) nlImage.item(0);
		eImage.setAttribute(ATT_BGCOLOR, bgColor);
	}

	public String getBackgroundColor() {
		String color;
		color = (String) this.wmsContext.getValue(XPATH_ROOT + XPATH_BGCOLOR);
		return color;

	}

	public void setTranparent(String transparent) {
		NodeList nlImage = this.wmsTable.getElementsByTagName(TAG_IMAGE);
		Element eImage = (Element) nlImage.item(0);
		eImage.setAttribute(ATT_TRANPARENT, transparent);

	}

	public boolean isTranparent() {
		boolean transparence = true;

		try {
			String t = (String) this.wmsContext.getValue(XPATH_ROOT + XPATH_TRANSPARENCE);

			// Boolean.valueOf ignores case and turns null or any other text into false: "TRUE"
			// gives true and "yes" gives false; only an exception falls back to true.
			transparence = Boolean.valueOf(t).booleanValue();
		} catch (Exception e) {
			transparence = true;
		}

		return transparence;
	}
	
	
	/**
	 * 	
	 * 	set MIME format returned by the server
	 * 	@param format format used for the getMap
	 */
	public void setFormat(String format){

		NodeList nlImage = this.wmsTable.getElementsByTagName(TAG_IMAGE);
		Element eImage =(Element) nlImage.item(0);
		eImage.setAttribute(ATT_FORMAT, format);
	}

	/**
	 * store the current UTC time in the metadata and write the table
	 * 
	 * @throws IOException
	 */
	@Override
	public void write() throws IOException {
		
		// The value stored is milliseconds since the epoch, as a decimal string, added before the
		// table is written.
		super.getMetadata().add("\\Identification Information\\Time period of content\\Time period information\\UTC", System.currentTimeMillis()+"");
		super.write();
	}
	
	/**
	 * 
	 * write WMS xml file next to the table file
	 * @throws Exception
	 */

	public void writeXMLFile() throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();

        DOMSource source = new DOMSource(this.wmsTable);
        File file =super.getFile();
       
        // Drops the last four characters, which is the extension; for example, "/d/roads.TAB"
        // becomes "/d/roads.xml".
        String filename =file.getPath().substring(0,file.getPath().length()-4);
        File xmlFile =	new File(filename+".xml");

        FileOutputStream fos = null;
		try {
			// The stream is closed in the finally block even when the transform fails.
			fos = new FileOutputStream(xmlFile);
			StreamResult stream = new StreamResult(fos );
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.transform(source, stream);
		} 
		finally {
			if(fos!=null){
				fos.close();	
			}
		}
	}	
	public String getFileName(){
		
		String name=null;
		try{
			File file =this.getFile();	
			name =file.getName();
			// "roads.TAB" gives "roads"; any exception, such as a missing file, is swallowed, and
			// null is returned.
			name =name.substring(0,name.length()-4);
		}catch(Exception e){
		}
		return name;
	}
	 /**
	   * read the WMS file, replacing '<layer>' tags by '<Layer>'
	 * @param file
	 * @return
	 * @throws Exception
	 */
	private InputSource preparedXMLFile(File file)throws  Exception{
		BufferedReader in = new BufferedReader( new FileReader(file));
		try {
		// Lines are joined with no separator, so text in the document must not depend on its line
		// breaks.
		String fileString = in.readLine();
		
		StringBuffer sb = new StringBuffer();
		while (fileString != null) {
			fileString= Tools.replace(fileString,"<layer>","<Layer>");
			sb.append(fileString);
			fileString = in.readLine();

		}

		return new InputSource(new StringReader(sb.toString()));
		} finally {
			in.close();
		}

	}
	
	
	private Element getLongLatBBoxElement(String layerName)throws Exception{
		Element eCapLayer = this.getCapabilitiesLayer(layerName);	
		// getElementsByTagName searches all descendants, nested Layer elements included, and takes
		// the first match in document order.
		NodeList nlImage = eCapLayer.getElementsByTagName(TAG_LATLONG_BOUNDING_BOX);
		Element elem=null;
		// A DOM NodeList is never null here, so this branch always runs and the method never
		// returns null.
		if(nlImage!=null){
			
			elem =(Element) nlImage.item(0);	
			if(elem==null){
				// When the capabilities layer has no lat/lon box, a whole-world box from -180,-90
				// to 180,90 is used.
				elem=this.wmsTable.createElement(TAG_LATLONG_BOUNDING_BOX);
	        	elem.setAttribute("minx", "-180");
	        	elem.setAttribute("miny", "-90");
	        	elem.setAttribute("maxx", "180");
	        	elem.setAttribute("maxy", "90");
			}
			return  elem;
			
		}
		return null;
	}
	
	private Element getBBoxElement(String layerName)throws Exception{
		Element eCapLayer = this.getCapabilitiesLayer(layerName);	
		NodeList nlImage = eCapLayer.getElementsByTagName(TAG_BOUNDING_BOX);
		Element elem=null;
		if(nlImage!=null){
			// item(0) is null when there is no BoundingBox, and setLayers then skips it.
			elem =(Element) nlImage.item(0);			 
			return  elem;
		}
		return null;
	}

	  /**
	   * return the Capabilities/Layer matching the layerName
	   * @param layerName
	   * @return Element identifies Layer node
	   */
	  private Element getCapabilitiesLayer(String layerName)throws Exception {
		  Element eLayer=null;
	      NodeList nlName = this.capabilities.getElementsByTagName(TAG_NAME);
	      // Scans every Name element in the capabilities and keeps the last match; its parent
	      // element is returned.
	      for (int i = 0; i < nlName.getLength(); i++) {
	        Node nName = nlName.item(i);
	        Text tName = (Text) nName.getChildNodes().item(0);
	        
	        if (tName.getNodeValue().equals(layerName)) {
	          eLayer= (Element) nName.getParentNode();
	        }
	      }
	      
		  eLayer.toString();
	      return eLayer;
    }
	  
	  /**
	   * Remove Existing Layer and add it to the OLD_LAYER node.
	   * @throws Exception
	   */
	  private void removeAllLayers()throws Exception{
		 // getElementsByTagName is live, so item(0) is taken each time, and the count is read
		 // before the loop because removals shrink the list.
		 NodeList existingLayer =this.wmsTable.getElementsByTagName(TAG_LAYER);
		 Element root = this.wmsTable.getDocumentElement();
		 int count =existingLayer.getLength();
		 
		 this.OLD_LAYERS=null;
		 for (int i = 0; i < count; i++) {
			 Node nLayer =existingLayer.item(0);
			 this.addExistingLayer(nLayer);
			 // Each Layer is copied into OLD_LAYERS before it is removed, since the copy keeps its
			 // Name, Style and boxes.
			 root.removeChild(nLayer);
		 }
	  }
	  /**
	   *  add Existing Layer to the OLD_LAYER Document under the OLD_LAYERS node.
	   * @param nLayer
	   * @throws Exception
	   */
	  private void addExistingLayer(Node nLayer)throws Exception{
		  if(this.OLD_LAYERS==null){
				// The side document is created on the first layer of each setLayers call, because
				// removeAllLayers resets it to null.
				String doc_base ="<OLD_LAYERS></OLD_LAYERS>"; 
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				this.OLD_LAYERS =db.parse(new InputSource(new StringReader(doc_base)));				
		 }
		  
		  Element root = this.OLD_LAYERS.getDocumentElement();
		  root.appendChild(root.getOwnerDocument().importNode(nLayer, true) );
	  }
	  
	  /**
	   *  return the layer matching the layerName
	   * @param layerName
	   * @return Node identifies layer node
	   */
	  private Node getOldLayer(String layerName){
		  Node layer =null;
		  if(this.OLD_LAYERS!=null){
		      NodeList nlName = this.OLD_LAYERS.getElementsByTagName(TAG_NAME);
		      // When several old layers have the same name, the last one found wins.
		      for (int i = 0; i < nlName.getLength(); i++) {
		        Node nName = nlName.item(i);
		        Text tName = (Text) nName.getChildNodes().item(0);
		        
		        if (tName.getNodeValue().equals(layerName)) {
		        	layer= nName.getParentNode();
		        }
		      }
		  }
		  return layer;
	  }
	  
	    /**
	     * return  CAPABILITIES document corresponding to the server URL
	     * @return the capabilities document
	     */
	    public Document getCapabilities(){
	    	
	    	// Caches the document: it is fetched from getServerURL at most once, unless the fetch
	    	// fails, in which case the error is wrapped and thrown.
	    	if(this.capabilities!=null){
	    		return this.capabilities;
	    	}
	    	try{
	    		WMSServer server =WMSServerFactory.create(this.getServerURL());
	    		this.capabilities =server.getCapabilities();	    		
	    	}catch(Exception e){
				throw new RuntimeException(e);	    		
	    	}
	    	return this.capabilities;
	    }
	  
		  //for debug only
		  private void outputDebug(){
			  log.debug(this.getClass().getName()+".outputDebug() ------------");
				try{					
			        // Prints the table indented to standard output; any error is only logged.
			        Transformer transformer = TransformerFactory.newInstance().newTransformer();
			        DOMSource source = new DOMSource(this.wmsTable);
					StreamResult stream = new StreamResult(System.out);
					transformer.setOutputProperty(OutputKeys.INDENT	, "yes");
					transformer.transform(source, stream);
				} 
				catch (Exception e) {
					log.error(e);
				}
		  }

	
	/**
	 *  get the minx, miny, maxx and maxy for all layer
	 * @return BoundingBox wrapper
	 * @throws Exception
	 */
	public List getLatLonBoundingBox()throws Exception{
		List boxs = new ArrayList();
		BoundingBox wrapper;
		
		NodeList nlBBox = this.wmsTable.getElementsByTagName(TAG_LATLONG_BOUNDING_BOX);	

		for (int i = 0; i < nlBBox.getLength(); i++) {
			
			Node bbox = nlBBox.item(i);
			NamedNodeMap nodeMap =bbox.getAttributes();			
			
			wrapper=new BoundingBox();
			
			// The SRS is fixed to EPSG:4326 for every box, because only lat/lon boxes are read
			// here.
			wrapper.setSrs("EPSG:4326");
			
			// A missing attribute or non-numeric text makes this throw, and the exception reaches
			// the caller.
			String value = nodeMap.getNamedItem("minx").getNodeValue();
			wrapper.setMinx(Double.parseDouble(value));
			
			value = nodeMap.getNamedItem("miny").getNodeValue();
			wrapper.setMiny(Double.parseDouble(value));
			
			value = nodeMap.getNamedItem("maxx").getNodeValue();
			wrapper.setMaxx(Double.parseDouble(value));
			
			value = nodeMap.getNamedItem("maxy").getNodeValue();
			wrapper.setMaxy(Double.parseDouble(value));
			
			boxs.add(wrapper);
		}
		return boxs;
	}
	
	/**
	 *  get the srs, minx, miny, maxx and maxy for all layer
	 * @return BoundingBox wrapper
	 * @throws Exception
	 */
	public List getBoundingBox()throws Exception{
		List boxs = new ArrayList();
		BoundingBox wrapper;
		String value;

		NodeList nlBBox = this.wmsTable.getElementsByTagName(TAG_BOUNDING_BOX);	

		for (int i = 0; i < nlBBox.getLength(); i++) {
			
			Node bbox = nlBBox.item(i);
			NamedNodeMap nodeMap =bbox.getAttributes();			
			
			wrapper=new BoundingBox();
			
			// The SRS attribute is preferred; CRS is read only when SRS is absent.
			if(nodeMap.getNamedItem("SRS")!=null){
				value = nodeMap.getNamedItem("SRS").getNodeValue();
			}else{
				value = nodeMap.getNamedItem("CRS").getNodeValue();
			}
			wrapper.setSrs(value);			
			
			value = nodeMap.getNamedItem("minx").getNodeValue();
			wrapper.setMinx(Double.parseDouble(value));
			
			value = nodeMap.getNamedItem("miny").getNodeValue();
			wrapper.setMiny(Double.parseDouble(value));
			
			value = nodeMap.getNamedItem("maxx").getNodeValue();
			wrapper.setMaxx(Double.parseDouble(value));
			
			value = nodeMap.getNamedItem("maxy").getNodeValue();
			wrapper.setMaxy(Double.parseDouble(value));
			
			boxs.add(wrapper);
		}
		return boxs;
	}
		
}
