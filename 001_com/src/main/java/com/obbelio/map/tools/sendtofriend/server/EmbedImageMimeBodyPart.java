/*
 * Renders a map to image bytes and wraps them as a MIME body part that other parts of an email can
 * refer to by its Content-ID. Callers set the map instance key, map wrapper, MIME type, renderer
 * URL, request and header value through the setters before calling getBodyPart, and each call
 * renders the map again.
 */
package com.obbelio.map.tools.sendtofriend.server;

import com.obbelio.map.navigator.controller.DefaultRenderMapCommand;
import com.obbelio.map.server.MapWrapper;

import java.io.File;
import java.io.FileOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletRequest;

public class EmbedImageMimeBodyPart {

    private BodyPart part = null;
    private String mapInstanceKey = null;
    private HttpServletRequest request = null;
    private String mimeType = null;
    private String imageHeaderValue = null;
    private String MapXtremeRendererURL = null;
    private MapWrapper mapWrapper = null;

    /**
     * Renders through DefaultRenderMapCommand and writes the bytes to a temporary .gif file so
     * FileDataSource can derive a content type from its name. It then builds the part from the
     * in-memory bytes, not the file.
     */
    public BodyPart getBodyPart() throws Exception {

        MimeBodyPart bp = new MimeBodyPart();
        DefaultRenderMapCommand cmd = new DefaultRenderMapCommand(mapInstanceKey,
                mapWrapper, mimeType,
                getMapXtremeRendererURL(), request
        );

        cmd.execute();

        // The prefix carries the current time in milliseconds, and createTempFile appends its own
        // unique digits, so repeated calls do not collide.
        File file = File.createTempFile("sendToFriend" + System.currentTimeMillis(), ".gif");
        if (!file.exists())
            Thread.sleep(1000);
        FileOutputStream fos = new java.io.FileOutputStream(file);
        try {
            fos.write(cmd.getImageStream());
        } finally {
            fos.close();
        }

        // Setting the Content-ID header lets other parts of the message refer to this image.
        bp.setHeader("Content-ID", imageHeaderValue);
        bp.setDataHandler(new DataHandler(new ByteArrayDataSource(cmd.getImageStream(),
                new FileDataSource(file).getContentType())));
        // The file can be removed once the content type has been read, because the data source
        // holds the byte array rather than the file.
        file.delete();

        return bp;
    }


    public String getMapInstanceKey() {
        return mapInstanceKey;
    }

    public void setMapInstanceKey(String mapInstanceKey) {
        this.mapInstanceKey = mapInstanceKey;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }



    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getImageHeaderValue() {
        return imageHeaderValue;
    }

    public void setImageHeaderValue(String imageHeaderValue) {
        this.imageHeaderValue = imageHeaderValue;
    }

    public String getMapXtremeRendererURL() {
        return MapXtremeRendererURL;
    }

    public void setMapXtremeRendererURL(String MapXtremeRendererURL) {
        this.MapXtremeRendererURL = MapXtremeRendererURL;
    }

    public MapWrapper getMapWrapper() {
        return mapWrapper;
    }

    public void setMapWrapper(MapWrapper mapWrapper) {
        this.mapWrapper = mapWrapper;
    }
}
