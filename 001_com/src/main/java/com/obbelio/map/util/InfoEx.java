/*
 * A map render listener that overlays a watermark image on rendered maps while the info bean from
 * InfoUtil is missing, invalid or expired, unless the setting infoex.hideError is true. Only end
 * does any work: it tiles the image in 256-pixel steps over the device bounds of the MapWrapper
 * passed to setMapWrapper, which must be set before rendering ends. The image is decrypted once
 * and cached in a static field shared by all instances. If drawing fails, a red ERROR text is
 * drawn at the centre instead.
 */
package com.obbelio.map.util;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.MapWrapperRenderListener;
import com.obbelio.util.InfoUtil;
import com.obbelio.util.Tools;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.RenderEvent;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InfoEx implements MapWrapperRenderListener {

    private static Log log = LogFactory.getLog(InfoEx.class);

    MapWrapper mapWrapper;

    /**
     * Shared by all instances; it stays null after a failed decrypt, so the next end call tries
     * again.
     */
    private static Image watermarkImage = null;

    @Override
    public void begin(RenderEvent re) {
    }

    public void update(RenderEvent re) {
    }

    @Override
    public void setMapWrapper(MapWrapper mapWrapper) {
        this.mapWrapper = mapWrapper;
    }

    @Override
    public void end(RenderEvent re) {
        if ((InfoUtil.getInfoBean() == null || !InfoUtil.getInfoBean().getValid() || InfoUtil.getInfoBean().getExpired()) &&
            !Tools.getBoolean("infoex.hideError")) {
            try {
                if (watermarkImage == null) {
                    try {
                        byte[] decryptedImage = InfoUtil.decryptData(InfoUtil.getEncryptedImage());
                        watermarkImage = ImageIO.read(new ByteArrayInputStream(decryptedImage));
                    } catch (IOException ex) {
                        Logger.getLogger(InfoEx.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                // The event source must be a LocalRenderer, and its graphics receive the overlay.
                LocalRenderer renderer = (LocalRenderer) re.getSource();
                Graphics2D g = (Graphics2D) renderer.getGraphics();
                MapJ mapJ = mapWrapper.getMapJ();
                DoubleRect r = mapJ.getDeviceBounds();
                // Columns and rows are rounded up so a partial last tile is still drawn: a width
                // of 600 gives columns at x 26, 282 and 538.
                for (int i = 0; i < Math.ceil(r.width() / 256.0); i++) {
                    for (int j = 0; j < Math.ceil(r.height() / 256.0); j++) {
                        g.drawImage(watermarkImage, i * 256 + 26, j * 256 + 78, null);
                    }
                }
            } catch (Exception e) {
                // Any exception from decrypting, casting or drawing above ends here, and ERROR is
                // drawn at the centre of the device bounds.
                LocalRenderer renderer = (LocalRenderer) re.getSource();
                Graphics2D g = (Graphics2D) renderer.getGraphics();
                MapJ mapJ = mapWrapper.getMapJ();
                DoubleRect r = mapJ.getDeviceBounds();
                java.awt.Dimension d = new Dimension((int) r.width(), (int) r.height());
                // Draw message on screen
                drawDiv(g, d.width / 2, d.height / 2, "ERROR");
            }
        }
    }

    public int getNotificationRate() {
        return 10000000;
    }

    /**
     * Width and height are measured with the font g had before this call, not the 42-point bold
     * font set below, and the baseline sits half a line above the anchor.
     */
    public void drawDiv(Graphics2D g, int labelAnchorX, int labelAnchorY, String text) {
        FontMetrics metrics = g.getFontMetrics();
        int fontHeight = metrics.getHeight();
        int textWidth = metrics.stringWidth(text);

        Font pageTitleFont = new Font("SansSerif", Font.BOLD, 42);

        // text
        g.setColor(new Color(255, 0, 0, 255));
        g.setFont(pageTitleFont);
        g.drawString(text, labelAnchorX - (textWidth / 2), labelAnchorY - (fontHeight / 2));
    }

    /**
     * Any two InfoEx instances are equal whatever their mapWrapper, so equality checks treat all
     * listeners of this class as one.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        return true;
    }

}
