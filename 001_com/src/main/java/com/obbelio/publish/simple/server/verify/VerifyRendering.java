/*
 * Checks that the workspace's map can be rendered within a configured time limit, by drawing an
 * overview image for each configured size on a background thread. verify loads the localized
 * settings, starts a MapDrawingTask and waits for it up to the time limit. It then reads the
 * task's message: null means every size rendered in time, otherwise it holds the localized
 * too-late or error text. A task still running is not stopped; it is flagged so that it writes no
 * more cache files.
 */
package com.obbelio.publish.simple.server.verify;

import com.obbelio.util.ImageEncoder;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.ImageRequestComposer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyRendering extends AbstractServerVerify
{
    private static final Log log = LogFactory.getLog(VerifyRendering.class);

    public static final String WORKSPACE_CACHE_DIRECTORY_NAME = "cache";

    /**
     * Assigned by verify before the task thread starts, so the task reads settings already loaded
     * for the current locale.
     */
    private ResourceBundle verifyConfig = null;

    private class MapDrawingTask implements Runnable
    {
        /**
         * Both fields are volatile because verify reads and writes them from its own thread while
         * the task runs.
         */
        private volatile boolean tooLate = false;
        private volatile String message = null;

        public void run()
        {
            // The message starts as the too-late text, so a caller that reads it before the task
            // finishes gets that text; it becomes null only after every size has been drawn.
            try
            {
                //It gets message in case of too late
                message = verifyConfig.getString("verifyRenderingTime.message");

                File cacheDir = new File(mapWrapper.getWorkspace().getPath(), WORKSPACE_CACHE_DIRECTORY_NAME);

                if (!cacheDir.exists())
                    cacheDir.mkdir();

                // Generate the overview
                String mimeType = "image/gif";
                String mimeExtension = ".gif";

                // Each entry is width:height, comma separated; for example "200:150,400:300" gives
                // two passes.
                String[] sizeList = verifyConfig.getString("overviewMapSizeList").split(",");

                for(int i=0; i<sizeList.length; i++)
                {
                    String[] size = sizeList[i].split(":");
                    int width = Integer.parseInt(size[0]);
                    int height = Integer.parseInt(size[1]);

                    log.debug("rendering image " + width + " x " + height);

                    DoubleRect boundsBak = new DoubleRect(0, 0, width, height);

                    // For 200 x 150 this is "cache_200_150.gif" inside the workspace's cache
                    // folder, so each size has its own file.
                    String fileName = WORKSPACE_CACHE_DIRECTORY_NAME + "_" + width + "_" + height + mimeExtension;
                    File file = new File(cacheDir, fileName);

                    //Get MapJ
                    MapJ map = mapWrapper.getMapJ();
                    // The same MapJ is reused for every size, so its device bounds must be reset
                    // before each render.
                    map.setDeviceBounds(boundsBak);

                    //Create a buffered image in which to draw
                    turnOffLabels(map);
                    BufferedImage bufferedImage = new BufferedImage((int) boundsBak.width(), (int) boundsBak.height(), BufferedImage.TYPE_INT_ARGB);
                    try
                    {

                        ImageRequestComposer irc = ImageRequestComposer.create(map, 16777216, Color.white, mimeType);

                        //Create a Java 2D Graphics context
                        Graphics2D g = (Graphics2D) bufferedImage.getGraphics();
                        g.setBackground(Color.WHITE);
                        g.dispose();


                        //Render into buffer
                        Graphics2D renderGraphics = (Graphics2D) bufferedImage.getGraphics();
                        try
                        {
                            LocalRenderer localRenderer = new LocalRenderer(renderGraphics);
                            localRenderer.render(irc.build());
                        }
                        finally
                        {
                            renderGraphics.dispose();
                        }

                        //Convert the image to bytes
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ImageEncoder imageEncoder = new ImageEncoder(mimeType);
                        imageEncoder.encode(bufferedImage, baos);

                        // saves the cache file
                        if (!tooLate)
                        {
                            // Once the caller has given up, the image is still drawn and encoded,
                            // but no file is written.
                            OutputStream os = new FileOutputStream(file);
                            try
                            {
                                   os.write(baos.toByteArray());
                            }
                            finally
                            {
                                os.close();
                            }
                        }
                    }
                    finally
                    {
                        bufferedImage.flush();
                    }
                }

                // Reached only when every size finished without an exception, marking success.
                message = null;
            }
            catch (Throwable e)
            {
                // Any failure lands here, including a malformed size entry or a layer that is not
                // a FeatureLayer.
                message = verifyConfig.getString("verifyRenderingErrors.message");

                log.error("Unable to send image", e);
            }
        }


        private void turnOffLabels(MapJ mapj)
        {
            for (int i=0; i<mapj.getLayers().size(); i++)
            {
                  // The cast requires every layer to be a FeatureLayer; otherwise the exception
                  // ends the task with the error message.
                  FeatureLayer layer = (FeatureLayer)mapj.getLayers().get(i);
                  layer.setAutoLabel(false);
            }
        }


        public String getMessage()
        {
            return message;
        }


        public void setTooLate(boolean tooLate)
        {
            this.tooLate = tooLate;
        }
    }


    /**
     * Make sure server can render an image in reasonable time scale. Try, it for several different image sizes
     */
    public String verify()
    {
        verifyConfig = ResourceBundle.getBundle("com.obbelio.publish.simple.server.verify.verify", locale);

        MapDrawingTask runnable = new MapDrawingTask();
        Thread thread = new Thread(runnable);

        thread.start();

        int maxRenderingDuration = Integer.parseInt(verifyConfig.getString("verifyRenderingMaxTime"));

        try
        {
            // Waits at most the configured number of milliseconds; a value of 0 makes join wait
            // until the task ends.
            thread.join(maxRenderingDuration);
        }
        catch (InterruptedException ex)
        {
            log.warn(ex);
        }

        // The thread is left running; lowering its priority only limits how much CPU it competes
        // for.
        if (thread.isAlive())
        {
            //Reduce priority
            thread.setPriority(Thread.MIN_PRIORITY);
        }

        try
        {
             //Get message
            return runnable.getMessage();
        }
        finally
        {
            // The flag is set after the message has already been read for return, so the result
            // stays the too-late text.
            if (thread.isAlive())
            {
                    // Mark task as too late
                    runnable.setTooLate(true);
            }
        }
    }
}
