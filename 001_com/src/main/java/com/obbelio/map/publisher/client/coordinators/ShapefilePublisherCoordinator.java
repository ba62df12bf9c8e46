package com.obbelio.map.publisher.client.coordinators;

import com.obbelio.map.publisher.client.PublisherContext;
import com.obbelio.map.publisher.client.actions.ShapefilePublisherAction;

import java.net.URL;
import java.util.Properties;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The coordinator for the Shapefile files.
 *
 */
public class ShapefilePublisherCoordinator extends MapInfoTablePublisherCoordinator {

	/** Logger for this class */
	private static final Log log
		= LogFactory.getLog(ShapefilePublisherCoordinator.class);

	/**
	 * Constructor that sets the context and requests the creation of TAB files.
	 *
	 * @param context The context.
	 */
	public ShapefilePublisherCoordinator(PublisherContext context) {
		super(context);

		Properties properties =
			(Properties) context.getAttribute("properties");
		properties.put("createTAB", "true");
	}

	/**
	 * Parses the selected tables.
	 *
	 */
	@Override
	public void parse() {
		ShapefilePublisherAction action = new ShapefilePublisherAction();
        action.setPublisherContext(context);
        new Thread(action).start();
	}

	/**
	 * Continues to the next page after the table list.
	 *
	 */
	@Override
	public void continueTableList() {
        showShapefileInfoPage();
	}

	/**
	 * Shows the Shapefile info page.
	 *
	 */
	public void showShapefileInfoPage() {
		URL url;
		JSObject jsobj;

		try {
			url = new URL(applet.getDocumentBase()
                          , "ui/base/publisher/Publisher.jsp?publisherPage=ShapefileInfo");
			jsobj = getJSObject();

			jsobj.eval("changeLayerURL(\"" + url + "\")");

		} catch(Exception e) {
			log.error(e);
		}
	}

	/**
	 * Method to set the projection to use in the MapInfo files.
	 *
	 * @param projection The projection to use.
	 */
	public void setProjection(String projection) {
		Properties properties =
			(Properties) context.getAttribute("properties");
		properties.put("projection", "CoordSys Earth Projection " + projection);
	}

	/**
	 * Method to set the charset to use in the MapInfo files.
	 *
	 * @param charset The charset to use.
	 */
	public void setCharset(String charset) {
		Properties properties =
			(Properties) context.getAttribute("properties");
		properties.put("charset", charset);
	}

	/**
	 * Method to set the group selected.
	 *
	 * @param value The value of the group selected.
	 */
	public void setGroupSelected(String value) {
		context.setAttribute("groupSelected", value);
	}

	/**
	 * Method to get the group selected.
	 *
	 */
	public String getGroupSelected() {
		return context.getAttribute("groupSelected") == null ? "0"
            : (String) context.getAttribute("groupSelected");
	}

	/**
	 * Method to set the type selected.
	 *
	 * @param value The value of the type selected.
	 */
	public void setTypeSelected(String value) {
		context.setAttribute("typeSelected", value);
	}

	/**
	 * Method to get the type selected.
	 *
	 */
	public String getTypeSelected() {
		return context.getAttribute("typeSelected") == null ? "0"
            : (String) context.getAttribute("typeSelected");
	}

	/**
	 * Method to set the charset selected.
	 *
	 * @param value The value of the charset selected.
	 */
	public void setCharsetSelected(String value) {
		context.setAttribute("charsetSelected", value);
	}

	/**
	 * Method to get the charset selected.
	 *
	 */
	public String getCharsetSelected() {
		return context.getAttribute("charsetSelected") == null ? "-1"
            : (String) context.getAttribute("charsetSelected");
	}
}
