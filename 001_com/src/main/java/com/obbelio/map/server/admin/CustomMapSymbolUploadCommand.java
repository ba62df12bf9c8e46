/*
 * Checks every file in a multipart upload as a candidate custom map symbol. The name must be set,
 * end in .gif and not already exist under the symbol root, and the contents must decode as an
 * image through AWT. setMRequest must be called before execute, and afterwards getFileName and
 * getUFile give the last file checked. Each failure leaves execute as an IOException whose message
 * is the localized, URL-encoded error text.
 */
package com.obbelio.map.server.admin;

import com.obbelio.locate.CustomSymbolLocator;
import com.obbelio.net.MultipartRequest;
import com.obbelio.net.UploadedFile;
import com.obbelio.servlets.Command;
import com.obbelio.servlets.MainServlet;
import com.obbelio.util.Tools;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

public class CustomMapSymbolUploadCommand implements Command {

    private static final String ERROR_PREFIX = "error.custom.symbol.";
    private static final String FORMAT = "UTF-8";

    private MultipartRequest mRequest = null;
    private File fileTmp = null;    // Contents of file
    private String fileName = null;

    private CustomSymbolLocator locator;
    private ResourceBundle rb;

    public CustomMapSymbolUploadCommand(File root, Locale locale) {
        locator = new CustomSymbolLocator(root);
        rb = Tools.getBundle(locale);
    }

    /**
     * Looks up the bundle entry "error.custom.symbol." plus the key, e.g. "notImageFile", and
     * URL-encodes it as UTF-8; the raw text is the fallback if the encoding is refused.
     */
    private String getErrorMessage(String key) {

        try {
            return URLEncoder.encode(rb.getString(ERROR_PREFIX + key), FORMAT);
        } catch (UnsupportedEncodingException ex) {
            return rb.getString(ERROR_PREFIX + key);
        }
    }

    public void execute() throws Exception {

        try {
            Enumeration en = mRequest.getFileNames();

            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();
                UploadedFile uFile = mRequest.getFile(name);
                fileName = uFile.getUploadFilename();

                // The upload reports the name "unknown" when no file was chosen; the name and
                // extension tests run before the locator is asked whether the symbol exists.
                if (fileName.equalsIgnoreCase("unknown")) {
                    throw new IOException("noFileSelected");
                }
                else if(!fileName.toLowerCase().endsWith(".gif")) {
                    throw new IOException("notImageTypeSupported");
                } else if(locator.exists(fileName)) {
                    throw new IOException("imageAlreadyExists");
                }

                Toolkit toolkit = Toolkit.getDefaultToolkit();
                // UploadedFile is used as a File here, so its path string is what Toolkit loads.
                fileTmp = uFile;
                Image img = toolkit.getImage(fileTmp.toString());
                MediaTracker mt = new MediaTracker(MainServlet.COMPONENT);
                mt.addImage(img, 0);
                try {
                    mt.waitForAll();
                    // statusID with true starts loading if needed; without the COMPLETE bit after
                    // waitForAll, the data did not decode as an image.
                    if ((mt.statusID(0, true) & MediaTracker.COMPLETE) == 0) {
                        throw new IOException("notImageFile");
                    }
                } catch (InterruptedException e) {
                    throw new IOException("notImageFile");
                }
            }
        } catch(IOException ioe) {
            // Each key thrown above is turned into its user message here.
            throw new IOException(getErrorMessage(ioe.getMessage()));
        }
    }

    public boolean isReadyToCallExecute() {
        if (mRequest != null) {
            return true;
        }

        return false;
    }

    public void reset() {
    }

    public MultipartRequest getMRequest() {
        return mRequest;
    }

    public void setMRequest(MultipartRequest req) {
        mRequest = req;
    }

    public File getUFile() {
        return fileTmp;
    }

    public String getFileName() {
        return fileName;
    }
}
