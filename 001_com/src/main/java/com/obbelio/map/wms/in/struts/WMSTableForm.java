/*
 * Form behind the editing of a WMS table. Most properties are read from and written to the wrapped
 * WMSTableServer. Its capabilities XML is queried through a JXPath context to offer image formats,
 * coordinate systems and styles. setTable must come first: it builds that context, and most
 * setters dereference the table. Every query is rooted at the document element's tag name followed
 * by "/Capability".
 */
package com.obbelio.map.wms.in.struts;

import com.obbelio.map.om.WMSTableServer;
import com.obbelio.map.util.CoordSysFactory;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WMSTableForm extends ActionForm {

	private static final Log log = LogFactory.getLog(WMSTableForm.class);
	
	/**
	 * Appended to the root tag name to form the XPath base: a root tag "X" gives "X/Capability".
	 */
	private final String XPATH_CAPABILITIES = "/Capability";

	private WMSTableServer table;

	private Document capabilities;

	private String selectedLayer;

	/**
	 * JXPath context over the capabilities document. It is null until setTable or setCapabilities
	 * runs, and until then the style and SRS lists come back empty.
	 */
	private JXPathContext context;

	private Locale locale;

	/**
	 * OPERACAO DO USUARIO NO FORMULARIO
	 */
	private String uiAction;	

	private String fileName;

	/**
	 * Operacao de edicao.
	 */
	private boolean editable = false;

	/**
	 * Returns null, not an empty array, when there is no table or it has no layers;
	 * buildSRSLayersList depends on that null check.
	 */
	public String[] getLayersName() {

		String[] layersArray = null;
		if (table != null) {
			List layers = table.getLayers();
			if (layers != null && layers.size() > 0) {
				layersArray = (String[]) layers.toArray(new String[layers
						.size()]);
			}
		}
		return layersArray;
	}
	
	/**
	 * Define as layers selecionadas da tabela atual.
	 * @param layersName
	 */
	public void setLayersName(String[] layersName) {
		// Requires setTable first, because table is dereferenced.
		table.setLayers(layersName);
	}

	public Collection getStyleList() {
		return buildLayerStylesList();
	}	

	public String getStyle(){
		// The style is looked up for selectedLayer, so that layer must be chosen before the style
		// is read or written.
		return table.getStyle(selectedLayer);
	}
	/**
	 * Estilo assimilado pelo formulario. Toma a layer 
	 * selecioanda para determinar o estilo. 
	 * @param style
	 */
	public void setStyle(String style){
		table.setStyle(selectedLayer, style);		
	}	

	public String getSelectedLayer() {
		return selectedLayer;
	}

	public void setSelectedLayer(String selectedLayer) {
		this.selectedLayer = selectedLayer;
	}

	/**
	 * Only formats for which ImageIO has a registered reader are offered. On any exception the
	 * error is logged and the formats collected so far are returned.
	 */
	public Collection getImageFormatList() {
		List formats = new ArrayList();
		try {
			if (capabilities != null) {

				Element root = capabilities.getDocumentElement();
				String xPathRoot = root.getTagName();
				String xPath_root = xPathRoot + XPATH_CAPABILITIES;

				// "//Format" matches Format elements at any depth under GetMap.
				String xPath = xPath_root + "/Request/GetMap//Format";
				Iterator it = context.iterate(xPath);
				while (it.hasNext()) {
					String format = (String) it.next();
					if (isMimeTypeValid(format)) {
						formats.add(format);
					}
				}
			}
		} catch (Exception e) {
            log.error("",e);
		}
		
		return formats;
	}

	public String getImageFormat() {
		String format = null;
		try {
			// Exceptions are swallowed, so a missing table yields null.
			format = table.getFormat();
		} catch (Exception e) {
		}
		return format;
	}

	public void setImageFormat(String imageFormat) {
		table.setFormat(imageFormat);
	}	

	public String getBackgroundColor() {
		return table.getBackgroundColor();	
	}
	
	public String getHexaBackgroundColor() {
		String hexa = "#ffffff";
		try {
			// The colour is stored as a decimal integer string. For example, "16711680" gives red
			// 255, green 0, blue 0, hence "ff", "00", "00", and finally "#FF0000". A parse failure
			// is logged and "#FFFFFF" is returned.
			int color_i = Integer.parseInt(getBackgroundColor());
			Color color = new Color(color_i);
			String r =  Integer.toHexString(color.getRed());
			if(r.length() == 1) {
				// 0 + r is string concatenation that pads a single hex digit, so "a" becomes "0a".
				r = 0 + r;
			}			
			String g =  Integer.toHexString(color.getGreen());
			if(g.length() == 1) {
				g = 0 + g;
			}
			String b =  Integer.toHexString(color.getBlue());
			if(b.length() == 1) {
				b = 0 + b;
			}
			hexa = "#" + r + g + b;
		} catch (Exception e) {
            log.error("",e);
		}
		return hexa.toUpperCase();
	}	

	public void setBackgroundColor(String backgroundColor) {
		table.setBackgroundColor(backgroundColor);
	}	

	public boolean isTransparent() {
		boolean transparent = false;
		if (table != null) {
			transparent = table.isTranparent();
		}
		return transparent;
	}

	public void setTransparent(boolean transparent) {
		// The table stores the flag as the string "true" or "false".
		table.setTranparent(transparent+"");
	}	

	public String getCoordSys() {
		return table.getCoordSys();
	}

	public void setCoordSys(String coordSys) {
		table.setCoordSys(coordSys);
		// The MapBasic definition derived from the SRS code is stored too, keeping both values in
		// step.
		table.setCoordSysDefinition(CoordSysFactory.srsToMapBasicString(coordSys));
	}

	public Collection getCoordSysList() {
		List srsList = new ArrayList();
		
		try {
			srsList = buildSRSLayersList();
			if (srsList.size() > 0) {
				// The codes are converted for the form's locale, and only when at least one was
				// found.
				srsList = CoordSysFactory.getCoordSys(srsList,locale);
			}
		} catch (Exception e) {
            log.error("",e);
		}
		return srsList;
	}

	public String getUiAction() {
		return uiAction;
	}

	public void setUiAction(String uiAction) {
		this.uiAction = uiAction;
	}

	/**
	 * Clears the check box, which sends nothing when unchecked; the other fields keep their values
	 * if this form instance is reused.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Guarded because setTransparent dereferences the table.
		if (table != null) {
			setTransparent(false);
		}
	}

	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {
		// Returning null means no validation errors.
		return null;
	}

	/**
	 * Collects the distinct SRS codes of every layer in the table, both its own and those of its
	 * ancestor Layer elements. A space-separated value is split, so "A B" adds A and B separately.
	 */
	private List buildSRSLayersList() {
		List srsList = new ArrayList();

		if (context != null && getLayersName() != null) {

			Element root = capabilities.getDocumentElement();
			String xPathRoot = root.getTagName();
			String xPath_root = xPathRoot + XPATH_CAPABILITIES;
			
			String[] layersName = getLayersName();			

			for (int i = 0; i < layersName.length; i++) {
				String name = layersName[i];				
				// layer name is passed as an XPath variable, not concatenated
				context.getVariables().declareVariable("layerName", name);
				
				// from the layer name get the coordinate system	
				String xPath = xPath_root + "//Layer[Name = $layerName]/"
						+ table.getCoordSysTag() + "/text()";
				String srs = (String) context.getValue(xPath);
				
				// The layer's own value is first checked as a whole string, then each of its
				// tokens is checked again before being added.
				if (srs != null && !srsList.contains(srs)) {
					if (srs.trim().indexOf(" ") != -1) {
						StringTokenizer st = new StringTokenizer(srs.trim()," ");
						int count = st.countTokens();
						for (int k = 0 ; k < count; k++) {
							String srs_ = st.nextToken();
							if (!srsList.contains(srs_)) {
								srsList.add(srs_);
							}
						}
					} else {
						srsList.add(srs);
					}
				}
				
				// from the ancestor layer name get the coordinate system	
				xPath = xPath_root + "//Layer[Name = $layerName]/ancestor::Layer/"
						+ table.getCoordSysTag() + "/text()";				
				
				// Ancestor Layer elements can carry codes that the named layer does not declare
				// itself.
				Iterator it = context.iterate(xPath);
				while (it.hasNext()) {
					srs = (String) it.next();	
					if (srs.trim().indexOf(" ") != -1) {
						StringTokenizer st = new StringTokenizer(srs.trim()," ");
						int count = st.countTokens();
						for (int k = 0 ; k < count; k++) {
							String srs_ = st.nextToken();
							if (!srsList.contains(srs_)) {
								srsList.add(srs_);
							}
						}
						
					} else {
						if (!srsList.contains(srs)) {
							srsList.add(srs);
						}
					}
				}				
			}
		}
		return srsList;	
	}
	
	/**
	 * Builds the style names for selectedLayer: the first style of the layer itself, then the
	 * styles of its ancestors, without duplicates. The list is empty when there is no context.
	 */
	private List buildLayerStylesList() {
		List styleList = new ArrayList();
		
		if (context != null) {
			
			Element root = capabilities.getDocumentElement();
			String xPathRoot = root.getTagName();
			String xPath_root = xPathRoot + XPATH_CAPABILITIES;		
			// layer name is passed as an XPath variable, not concatenated
			context.getVariables().declareVariable("layerName", selectedLayer);
			
			// Layer Style
			String xPath = xPath_root + "//Layer[Name = $layerName]/Style/Name/text()";
			// getValue yields a single value, so only the first Style of the layer itself is taken
			// here.
			String style = (String) context.getValue(xPath);	
			
			if (style != null) {
				styleList.add(style);
			}
			
			// Ancestor Layer Style			
			xPath = xPath_root + "//Layer[Name = $layerName]/ancestor::Layer/Style/Name/text()";
			Iterator it = context.iterate(xPath);
			while (it.hasNext()) {
				style = (String) it.next();
				if (!styleList.contains(style)) {
					styleList.add(style);
				}
			}
		}

		return styleList;
	}	
	

	public Document getCapabilities() {
		// The document is fetched from the table lazily when none has been set.
		if (capabilities == null) {
			capabilities = table.getCapabilities();
		}
		return capabilities;
	}

	public void setCapabilities(Document capabilities) {
		this.capabilities = capabilities;
		
		// An existing context is kept, so later queries keep running against the document it was
		// built on.
		if (context == null) {
			context = JXPathContext.newContext(getCapabilities());
		}		
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	private boolean isMimeTypeValid(String mimeType) {
		boolean supported = false;
		// The type counts as valid when ImageIO has at least one reader registered for it.
		Iterator it = ImageIO.getImageReadersByMIMEType(mimeType);
		if (it.hasNext()) {
			supported = true;
		}
		return supported;
	}
	
	public String getServerURL() {
		String url = null;
		if (table != null) {
			url = table.getServerURL();
		}
		return url;
	}
	
	public void setServerURL(String serverURL) {
		table.setServerURL(serverURL);
	}
	
	public String getFileName() {
		// The name is cached from the table on first read; a value given through setFileName takes
		// precedence.
		if (fileName == null && table != null) {
			fileName = table.getFileName();
		}
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public WMSTableServer getTable() {
		return table;
	}

	public void setTable(WMSTableServer table) {
		// Unlike setCapabilities, this replaces both the document and the context on every call.
		// The table must not be null.
		this.capabilities = table.getCapabilities();
		this.context =  JXPathContext.newContext(this.capabilities);
		this.table = table;
	}
	
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

}
