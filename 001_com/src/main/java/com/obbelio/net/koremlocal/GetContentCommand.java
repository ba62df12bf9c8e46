/*
 * Turns a URL query into a PNG chart image. The query pairs become a parameter map, and a chart
 * command chosen by a factory builds a map view from it. render paints that view into an ARGB
 * image sized by its device bounds, and encodeImage writes the image as PNG bytes. setURL must be
 * called before getContent. All instances share one PNG ImageWriter, and every use of it is
 * synchronized on that writer.
 */
package com.obbelio.net.koremlocal;

import com.obbelio.map.graphics.CreateChartCommand;
import com.obbelio.map.graphics.CreateChartCommandFactory;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.Renderer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.ImageRequestComposer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetContentCommand
{
    private static final Log log = LogFactory.getLog(GetContentCommand.class);

    /**
     * Set once when the class loads, to the first PNG writer that ImageIO lists. If none is
     * registered, it.next() throws and the class cannot initialize.
     */
    static ImageWriter iw=null;
    static
    {
        Iterator it = ImageIO.getImageWritersByMIMEType("image/png");
        iw = (ImageWriter) it.next();
        log.debug(iw.toString());
    }
    
    URL url;
    public void setURL(URL url)
    {
        this.url = url;
    }

    public byte[] getContent() throws Exception
    {
        try {
            ByteArrayOutputStream _os = new ByteArrayOutputStream(128);

            // A URL without a query gives null here, which StringTokenizer rejects, so such a URL
            // fails through the outer catch.
            String path = url.getQuery();
            // Each '&'-separated pair is split at its first '=', and only values are UTF-8 decoded.
            // For example, "a=1&b=x%20y" gives {a=1, b=x y}. A pair without '=' throws.
            StringTokenizer st = new StringTokenizer(path,"&");
            Map parameterMap = new HashMap();
            while (st.hasMoreTokens()) {
                String pair = st.nextToken();
                int eq = pair.indexOf('=');
                String key = pair.substring(0, eq);
                String value = URLDecoder.decode(pair.substring(eq + 1),"utf-8");
                parameterMap.put(key, value);
            }
        
            // one retry after a short pause if drawing fails
            try {
                // encodeImage writes to _os only after a whole PNG has been built. A failed first
                // attempt therefore leaves _os empty, and the retry does not append to partial
                // output.
                MapJ mapJ = drawChart(parameterMap);
                BufferedImage image = render(mapJ);
                encodeImage(image, _os);
            } catch (Exception e) {
                log.error(e);
                Thread.sleep(100);
                MapJ mapJ = drawChart(parameterMap);
                BufferedImage image = render(mapJ);
                encodeImage(image, _os);
            }
            
            _os.close();
            return _os.toByteArray();
        } catch (Exception e) {
            log.error(e);
            throw e;
        } catch (Error e) {
        	log.error(e);
        	throw e;
        }
    }

    BufferedImage render(MapJ mapJ) throws Exception
    {
        // Switches numeric coordinates to the display system, after which the device bounds give
        // the pixel size used for the image.
        mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
        DoubleRect rect = mapJ.getDeviceBounds();
        // The cast truncates, so a width of 0.9 becomes 0 and is refused, while 399.7 becomes 399.
        int width = (int)(rect.width());
        if (width < 1) throw new Exception();
        int height = (int)(rect.height());
        if (height < 1) throw new Exception();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D)image.getGraphics();
        ImageRequestComposer irc = ImageRequestComposer.create(
            mapJ, 0x1000000, Color.black, "image/png");
        irc.setTransparency(0.0);
        Renderer renderer = new LocalRenderer(g);
        renderer.render(irc);   
        return image;
    }
    
    MapJ drawChart(Map map) throws Exception
    {
        CreateChartCommand cmd = CreateChartCommandFactory.getCommand(map);
        return cmd.createChartMapJ();
    }

    void encodeImage(BufferedImage image, OutputStream os) throws Exception
    {
        if (image.getWidth()<1) throw new Exception();
        if (image.getHeight()<1) throw new Exception();
        byte[] buf = toByteArray(image);
        // An empty result is encoded a second time before it counts as a failure.
        if (buf.length < 1) {
            buf = toByteArray(image);
            if (buf.length < 1) throw new Exception();
        }
        os.write(buf);
    }
    
    byte[] toByteArray(BufferedImage image) throws IOException
    { 
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
        // setOutput and write change the shared writer's state, so without this lock two threads
        // encoding at once could mix their outputs.
        synchronized (iw) {
            iw.setOutput(ios);
            iw.write(image);
        }
        // Closing the image stream flushes its buffered data into baos before the bytes are taken.
        ios.close();
        baos.close();
        return baos.toByteArray();
    }   
}
