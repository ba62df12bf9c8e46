/*
 * Decides whether a screen point hits a point feature: the centre of the feature's bounds is
 * converted to screen coordinates and a rectangle the size of its symbol is centred there. The
 * symbol size comes from the rendition, from a symbol image when one is given, otherwise from the
 * font size. The inherited feature, map wrapper and point fields must be set before execute runs.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.MapUtils;
import com.obbelio.servlets.MainServlet;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.StackGraphics;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.net.URL;

public class PointHitCommand extends AbstractHitCommand{

    public void execute() throws Exception {
        theme = getTopTheme();
        Rendition rendition = getRendition();
        int[] pointDim = getDimension(rendition);
        DoublePoint dp = getFeatureCoord();
        dp = mapWrapper.getMapJ().transformNumericToScreen(dp);
        // E.g. centre (100, 80) and a 16x16 symbol give a rectangle covering x 92 to 107 and y 72
        // to 87.
        Rectangle rec = new Rectangle((int)dp.x-pointDim[0]/2,(int)dp.y-pointDim[1]/2,pointDim[0],pointDim[1]);
        hit = rec.contains(pointX,pointY);
    }

    /**
     * Returns {width, height} in pixels.
     */
    public int[] getDimension(Rendition rendition) throws Exception {
        double w,h;
        //get dimension from the rendition
        if(rendition.getString(Rendition.SYMBOL_URL) != null){
            String url = rendition.getString(Rendition.SYMBOL_URL);
            Image img = null;
            if(!url.startsWith("custsymb")){
                img = Toolkit.getDefaultToolkit().getImage(new URL(url));
                MediaTracker imageTrack = new MediaTracker(MainServlet.COMPONENT);
                imageTrack.addImage(img, 0);
                // Waiting on the MediaTracker ensures the image is loaded, since getWidth and
                // getHeight return -1 until then.
                imageTrack.waitForID(0);
            }else{
                img = StackGraphics.getImageExt(url);
            }
            w = Math.round(img.getWidth(MainServlet.COMPONENT));
            h = Math.round(img.getHeight(MainServlet.COMPONENT));
            // A symbol transform scales the size, e.g. a 32x32 image with scale 0.5 becomes 16x16.
            Object obj = rendition.getValue(Rendition.SYMBOL_TRANSFORM);
            if(obj != null && obj instanceof AffineTransform){
                AffineTransform at = (AffineTransform)obj;
                w = (int)Math.round(w*at.getScaleX());
                h = (int)Math.round(h*at.getScaleY());
            }

        }else{
            Object obj = rendition.getValue(Rendition.FONT_SIZE);
            if( obj == null ) {
                // Without a font size the symbol counts as 10x10.
                w=10; h=10;
            }else if(obj instanceof Distance){
                // Distances in points are converted with the workspace's screen resolution; other
                // units keep 25 pixels.
                int size=25;
                if(((Distance)obj).getLinearUnit().equals(LinearUnit.point)){
                    size = MapUtils.transformFontSizeToPixels(mapWrapper.getWorkspace().getScreenResolution(), (int)((Distance)obj).getScalarValue());
                }
                w=size; h=size;
            }else{
                int size = rendition.getInteger(Rendition.FONT_SIZE);
                w=size; h=size;
            }

        }
        return new int[]{(int)Math.round(w),(int)Math.round(h)};
    }

    private DoublePoint getFeatureCoord() throws Exception  {
        return feature.getGeometry().getBounds().center();
    }

    public int getBufferRectangleSize(){
        return 18*2;
    }

}
