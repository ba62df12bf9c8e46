/*
 * Renders a map image for a longitude/latitude box on WGS84 and can keep it in
 * ImageRepositoryGEPlugin under a generated key. createImage parses the box and derives the image
 * height from the width, so the pixels keep the ground's aspect ratio measured with geodesic
 * distances. It then configures the wrapper's MapJ, corrects the pixel size for any bounds the
 * MapJ adjusts, renders through MapCommandController and re-encodes the result as GIF or PNG.
 * createStoredImageInPool stores that result and returns its key, and getStoredImageFromPool reads
 * it back by key.
 */
package com.obbelio.map.tools.exportkml.server;

import com.obbelio.map.navigator.controller.DefaultRenderMapCommand;
import com.obbelio.map.navigator.controller.MapCommandController;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoubleRect;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GlobalCoordinates;

public class GroundOverlayGenerator {

    private static final Log log = LogFactory.getLog(GroundOverlayGenerator.class);

    private String getImageFormat(final boolean transparent) {
        String imageFormat = "png";
        if (transparent) {
            imageFormat = "gif";
        }
        return imageFormat;
    }

    public String createStoredImageInPool(final String[] BBOX, final int width, final MapWrapper mapWrapper, final int count,
                                          final String forceAlphaString, final String alphaString, final boolean transparent) throws Exception {
        byte[] image = createImage(BBOX, width, mapWrapper, count, forceAlphaString, alphaString, transparent);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // The key is the workspace key, a millisecond timestamp and the format name. The format
        // test matches createImage, which clears transparent unless forceAlphaString is "true". If
        // a key already exists, the repository keeps its earlier bytes and only refreshes the
        // date.
        String imageKey = mapWrapper.getWorkspace().getKey() + "_" + sdf.format(new Date()) + "_" + getImageFormat(transparent && "true".equals(forceAlphaString));
        ImageRepositoryGEPlugin.addImageRepository(imageKey, image);
        return imageKey;
    }

    public byte[] createImage(final String[] BBOX, int width, final MapWrapper mapWrapper, final int count, final String forceAlphaString,
                              String alphaString, boolean transparent) throws Exception {
        // BBOX is read as xmin, ymin, xmax, ymax in degrees. Parsing happens outside the try, so a
        // bad number or a short array throws to the caller.
        double xmin = Double.parseDouble(BBOX[0]);
        double ymin = Double.parseDouble(BBOX[1]);
        double xmax = Double.parseDouble(BBOX[2]);
        double ymax = Double.parseDouble(BBOX[3]);

        byte[] byteImage = null;
        ByteArrayOutputStream baos = null;

        Integer transparency = 0;
        // An alpha value is parsed only when alpha is forced, transparent is set and alphaString
        // is not null. Without forcing, transparent becomes false, which later selects PNG.
        if ("true".equals(forceAlphaString)) {
            if (transparent && alphaString != null) {
                transparency = new Integer(alphaString);
            }
        } else {

            alphaString = "0";
            transparent = false;
        }


        GeodeticCalculator calculator = new GeodeticCalculator();


        // Picks the latitude in the box nearest the equator, where a parallel is longest. That is
        // ymin for a box wholly north, ymax for one wholly south, and 0 when the box spans the
        // equator. For example, a box from 40 to 50 uses 40.
        double largestY = 0;
        if (ymin > 0) {
            largestY = ymin;
        } else if (ymax < 0) {
            largestY = ymax;
        }
        double deltaXDistance = calculator.calculateGeodeticCurve(Ellipsoid.WGS84, new GlobalCoordinates(largestY, xmin), new GlobalCoordinates(largestY, xmax)).getEllipsoidalDistance();


        // At -180 to 180 both endpoints are the same point, so the geodesic distance would be 0.
        // The WGS84 equatorial circumference in metres is used instead.
        if (xmax == 180.0 && xmin == -180.0) {
            deltaXDistance = 2 * Math.PI * 6378137.0;
        }


        double centerX = (xmin + xmax) / 2;
        double centerY = (ymin + ymax) / 2;

        // North-south extent, measured along the centre meridian.
        double deltaYDistance = calculator.calculateGeodeticCurve(Ellipsoid.WGS84, new GlobalCoordinates(ymin, centerX), new GlobalCoordinates(ymax, centerX)).getEllipsoidalDistance();

        double ratio = deltaXDistance / deltaYDistance;

        // For example, width 800, east-west 200 km and north-south 100 km give a ratio of 2 and a
        // height of 400. If ymin equals ymax, the ratio is infinite and the height rounds to 0.
        int height = (int) Math.round((double) width / ratio);


        BufferedImage image = null;

        try {

            MapJ mapj = mapWrapper.getMapJ();


            LinearUnit distanceUnit = UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit());
            mapj.setDistanceUnits(distanceUnit);


            // Setting both coordinate systems to long/lat WGS84 makes the bounds below degrees.
            mapj.setNumericCoordSys(CoordSys.longLatWGS84);
            mapj.setDisplayCoordSys(CoordSys.longLatWGS84);
            mapj.setDeviceBounds(new DoubleRect(0, 0, width, height));

            mapj.setBounds(new DoubleRect(xmax, ymax, xmin, ymin));

            // MapJ may widen the bounds to fit the device aspect, so the bounds it actually
            // applied are read back.
            double xmin2 = mapj.getBounds().xmin;
            double xmax2 = mapj.getBounds().xmax;
            double ymin2 = mapj.getBounds().ymin;
            double ymax2 = mapj.getBounds().ymax;

            // Each pixel size is scaled by requested span over applied span, so the same scale
            // covers exactly the requested box. For example, 10 degrees requested against 12.5
            // applied gives 0.8, and width 800 becomes 640.
            double xErrorRatio = (xmax - xmin) / (xmax2 - xmin2);
            width = (int) Math.round(width * xErrorRatio);
            double yErrorRatio = (ymax - ymin) / (ymax2 - ymin2);
            height = (int) Math.round(height * yErrorRatio);

            // Applies the corrected pixel size and sets the requested box again.
            mapj.setDeviceBounds(new DoubleRect(0, 0, width, height));
            mapj.setBounds(new DoubleRect(xmax, ymax, xmin, ymin));


            String imageFormat = "gif";
            if (!transparent) {
                imageFormat = "png";
            }


            DefaultRenderMapCommand cmd = new DefaultRenderMapCommand(null, mapWrapper, "image/" + imageFormat, null, null);
            MapCommandController.getMapController().execute(cmd);
            // The rendered bytes are decoded and re-encoded with ImageIO in the chosen format.
            image = ImageIO.read(new ByteArrayInputStream(cmd.getImageStream()));

            baos = new ByteArrayOutputStream();
            ImageIO.write(image, imageFormat, baos);
            byteImage = baos.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            if (baos != null) {
                baos.close();
            }
        }

        return byteImage;

    }

    /**
     * Returns null for an unknown or already evicted key.
     */
    public byte[] getStoredImageFromPool(final String imageKey) {
        return ImageRepositoryGEPlugin.getImageRepository(imageKey);
    }
    
}
