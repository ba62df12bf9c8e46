package com.obbelio.map.publisher.client.coordinators;

import com.obbelio.map.publisher.client.PublisherCommunicationDevice;
import com.obbelio.map.publisher.client.PublisherContext;
import com.obbelio.map.publisher.client.PublisherError;
import com.obbelio.map.publisher.client.TableElement;
import com.obbelio.map.publisher.client.actions.MapInfoTablePublisherAction;
import com.obbelio.map.publisher.client.actions.SendMapInfoTableFilesAction;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class that is used to interact between the jsp pages and the publisher
 * applet.
 *
 */
public class MapInfoTablePublisherCoordinator extends AbstractPublisherCoordinator {

	/** Logger for this class */
	private static final Log log
		= LogFactory.getLog(MapInfoTablePublisherCoordinator.class);

	/**
	 * Constructor that sets the context and stores the folder parameter.
	 *
	 * @param context The context.
	 */
	public MapInfoTablePublisherCoordinator(PublisherContext context) {
		super(context);

		String folder = applet.getParameter("folder");
		if (folder != null) {
			context.setAttribute("folder", folder);
		}
	}

	/**
	 * Shows the parsing wait page.
	 *
	 * @throws MalformedURLException
	 *             If a error occurs while forming the URL that will be used.
	 */
	public void showParsingWaitPage() throws MalformedURLException {
		URL url;
		JSObject jsobj;

		url = new URL
			(applet.getDocumentBase(), "ui/base/publisher/Publisher.jsp?publisherPage=WaitParsing");

		try {
			jsobj = getJSObject();

			jsobj.eval("changeLayerURL(\"" + url + "\")");
		} catch(Exception e) {
			log.error(e);
		}
	}

	/**
	 * Parses the selected tables.
	 *
	 */
	public void parse() {
        MapInfoTablePublisherAction action = new MapInfoTablePublisherAction();
        action.setPublisherContext(context);
        new Thread(action).start();
	}

	/**
	 * Shows the table list page.
	 *
	 * @throws MalformedURLException
	 *             If a error occurs while forming the URL that will be used.
	 */
	public void showTableListPage() throws MalformedURLException{
		URL url = new URL
			(applet.getDocumentBase(), "ui/base/publisher/Publisher.jsp?publisherPage=TablesInfo");

		try {
			JSObject jsobj = getJSObject();

			jsobj.eval("changeLayerURL(\"" + url + "\")");
		} catch(Exception e) {
			log.error(e);
		}
	}

	/**
	 * Return the table element that has this name.
	 *
	 * @param name The name of the table element to search.
	 */
	private TableElement getTableElement(String name) {
		TableElement[] tableElements =
            (TableElement[]) context.getAttribute("tableElements");
        for (int i = 0; i < tableElements.length; i++) {
            if (tableElements[i].getName().equals(name)) {
                return tableElements[i];
            }
        }
		
        return null;
	}
	
	/**
     * Returns all the table elements retrieved.
     *
     */
	public TableElement[] getTableElements() {
	    return (TableElement[]) context.getAttribute("tableElements");
	}
	
    /**
     * A wrapper for Array.getLength() to give access to this
     * information to the JSInterface.
     *
     */
    public int getCount(Object[] objects) {
        log.debug("this=" + this);
        for(int i=0; i < objects.length; i++) {
            log.debug("objects["+i+"]=" + objects[i]);
        }
        return objects.length;
    }
    
    /**
     * A wrapper for Array.get() to give access to this
     * information to the JSInterface.
     *
     */
    public TableElement getTableElement(Object tableElement, int index) {
        return getTableElement(index);
    }
    
    /**
     * A wrapper for Array.get() to give access to this
     * information to the JSInterface.
     *
     */
    public TableElement getTableElement(TableElement[] tableElements, int index) {
        return getTableElement(index);
    }
    
    /**
     * A wrapper for Array.get() to give access to this
     * information to the JSInterface.
     *
     */
    public TableElement getTableElement(int index) {
        return getTableElements()[index];
    }

	/**
	 * Shows the files list page of a table.
	 *
	 * @throws MalformedURLException
	 *             If a error occurs while forming the URL that will be used.
	 */
	public void showTableFilesPage(String name) throws MalformedURLException {
		File file = null;
		// Used to store various parameters.
		StringBuffer sb = new StringBuffer();
		
		TableElement element = getTableElement(name);

		// Add the files.
		for(int i = 0; i < element.getFilesCount(); i++) {
			file = element.getFile(i);

			sb.append("file" + i + "=" + encode(file.getName()) + ","
					+ encode(file.getAbsolutePath())
                    + "," + element.getLength(i)
                    + "," + element.getLastModified(i)
                    + "&");
		}
		
		URL url = new URL(applet.getDocumentBase()
                          , "ui/base/publisher/Publisher.jsp"
                          + "?publisherPage=FilesList&"
                          + sb.toString());
		
		try {
			JSObject jsobj = getJSObject();
			
			jsobj.eval("changeLayerURL(\"" + url + "\")");
		} catch(Exception e) {
			log.error(e);
		}
	}
	
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Continues to the next page after the table list.
	 *
	 */
	public void continueTableList() {
        showProgressPage();
	}

	/**
	 * Shows the progress page.
	 *
	 */
	public void showProgressPage() {
		URL url;
		JSObject jsobj;

		try {
			url = new URL(applet.getDocumentBase()
                          , "ui/base/publisher/Publisher.jsp?publisherPage=Progress");
			jsobj = getJSObject();

			jsobj.eval("changeLayerURL(\"" + url + "\")");
		} catch(Exception e) {
			log.error(e);
		}
	}

	/**
	 * Starts sending the files, unless some of them already
	 * exist in the selected folder.
	 *
	 */
	public void sendFiles() {
		try {
			if(!verifyIfFilesExist()) {
			   SendMapInfoTableFilesAction action = new SendMapInfoTableFilesAction();
		       action.setPublisherContext(context);
		       new Thread(action).start();
			}
		} catch(Exception e) {
			log.error(e);
			PublisherError error = (PublisherError) context.getAttribute("publisherError");
			error.showError("InitializeTransfer");
			error.showError();
		}
	}

	/**
	 * A method to verify if the selected filenames
	 * exist in the selected folder.
	 *
	 */
	private boolean verifyIfFilesExist() throws Exception {
		StringBuffer sb = null;
		PublisherCommunicationDevice comm;
		Properties properties;
		TableElement[] elements = null;
		URL toURL;

		if (context.getAttribute("verified") != null) {
			return false;
		}

		context.setAttribute("verified", "");

		comm = (PublisherCommunicationDevice) context.getAttribute("communicationDevice");

		properties = new Properties();
		sb = new StringBuffer();

		elements = getTableElements();

		int n = 0;

		// Set the parameters to validate.
		properties.put("folder", applet.getParameter("folder"));

		for(int i = 0; i < elements.length; i++) {
			for(int j = 0; j < elements[i].getFiles().length; j++) {
				properties.put("filename" + n, elements[i].getFiles()[j].getName());

				n++;
			}
		}

		toURL = new URL(applet.getDocumentBase(), (String) context.getAttribute("servlet") + "/publisher.server./FilesExist");

		try {
			/*
			 * Check if we can proceed or we need to show the user to overwrite
			 * the files.
			 */
			properties = comm.sendHTTPRequest(toURL, properties);
		} catch(IOException e) {
			PublisherError error = (PublisherError) context.getAttribute("publisherError");
			error.showError("InitializeTransfer");

			throw e;
		}

		if (properties.size() > 0) {
			sb = new StringBuffer();

			// Store the folder.
			sb.append("folder=" + URLEncoder.encode(applet.getParameter("folder"), "utf-8") + "&");

			/*
			 * After retrieving the properties, go over them.
			 */
			int i = 0;

			while (true) {
				String filename = properties.getProperty("conflict" + i);

				if (filename == null) {
					// Add a trash parameter so the IE can update.
					sb.append("v=1");
					log.debug("params=" + sb);

					/*
					 * End the loop and proceed to show to the user
					 * what is conflicting.
					 */
					URL url = new URL(applet.getDocumentBase(), "ui/base/publisher/Publisher.jsp?publisherPage=FilesConflict&" + sb.toString());

					JSObject jsobj = getJSObject();

					jsobj.eval("changeLayerURL(\"" + url + "\")");

					return true;
				} else {
					sb.append("filename" + i + "=" + URLEncoder.encode(filename, "utf-8") + "&");
				}

				i++;
			}
		}

		return false;
	}

	public String getEndURL() {
	    return (String) context.getAttribute("endURL");
	}
}
