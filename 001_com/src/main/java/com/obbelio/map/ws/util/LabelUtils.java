/*
 * Converts an XML description of label properties into a BaseLabelProperties and offers debug
 * logging of the result. getBaseLabelProperties loads Digester rules from the classpath, parses
 * the XML into a DigesterLabelProperties and copies across only the fields that were given.
 * printLabelProperties and convertAlignment support inspecting the outcome, and main runs both
 * against a local file.
 */
package com.obbelio.map.ws.util;

import com.obbelio.map.util.RenditionUtil;
import com.obbelio.map.ws.util.digester.DigesterLabelProperties;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.util.DoublePoint;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;
import java.net.URL;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LabelUtils {

    private static final Log log = LogFactory.getLog(LabelUtils.class);

    /**
     * Classpath location of the Digester rules for label properties
     */
    private static String rulesPath = "com/obbelio/map/ws/util/digester/labelproperties-xmlrules.xml";

    /**
     * Returns a BaseLabelProperties built from the XML Input. XML input is a
     * string representation of a LabelProperties object.
     *  
     * @param xmlLabelProperties
     * @return
     */
    public static BaseLabelProperties getBaseLabelProperties(String xmlLabelProperties) {

        // The result starts with BaseLabelProperties defaults and is returned even when parsing
        // fails, carrying whatever was set before the error, which is only logged.
        BaseLabelProperties blp = new BaseLabelProperties();
        DigesterLabelProperties digested = null;
        // A null argument fails here, outside the try, so that exception reaches the caller
        // instead of being logged.
        StringReader sr = new StringReader(xmlLabelProperties);
        try {
            // The rules are looked up through the class loader of DigesterLabelProperties, so the
            // path is relative to the classpath root; a missing file is thrown, caught below and
            // leaves the defaults.
            URL url = DigesterLabelProperties.class.getClassLoader().getResource(rulesPath);

            if(url==null) {
                throw new RuntimeException("Rules file for Digester not found at <"+rulesPath+">");
            } else {
                Digester d = DigesterLoader.createDigester(url);
                // These three features stop the parser from resolving external general and
                // parameter entities and from loading an external DTD named by the input.
                d.setFeature("http://xml.org/sax/features/external-general-entities", false);
                d.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                d.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                digested = (DigesterLabelProperties) d.parse(sr);

                // Each field is copied only when present and non-empty, so a missing element keeps
                // its default; the checks read the raw fields while the values passed on come from
                // the getters.
                if(digested.labelExpression!=null && !digested.labelExpression.equals("")) {
                    blp.setLabelExpression(digested.getLabelExpression());
                }

                if(digested.duplicationAllowed!=null && !digested.duplicationAllowed.equals("")) {
                    blp.setDuplicationAllowed(digested.getDuplicationAllowed());
                }
                if(digested.horizontalAlignment!=null && !digested.horizontalAlignment.equals("")) {
                    blp.setHorizontalAlignment(digested.getHorizontalAlignment());
                }
                if(digested.verticalAlignment!=null && !digested.verticalAlignment.equals("")) {
                    blp.setVerticalAlignment(digested.getVerticalAlignment());
                }
                if(digested.priority!=null && !digested.priority.equals("")) {
                    blp.setPriority(digested.getPriority());
                }
                if(digested.labelFollowingPath!=null && !digested.labelFollowingPath.equals("")) {
                    blp.setLabelFollowingPath(digested.getLabelFollowingPath());
                }
                if(digested.overlapAllowed!=null && !digested.overlapAllowed.equals("")) {
                    blp.setOverlapAllowed(digested.getOverlapAllowed());
                }
                // The offset is set only when both horizontal and vertical parts are given; either
                // one alone is ignored.
                if(digested.horizontalOffset!=null && !digested.horizontalOffset.equals("")
                        && digested.verticalOffset!=null && !digested.verticalOffset.equals("")) {
                    blp.setOffset(new DoublePoint(digested.getHorizontalOffset(),digested.getVerticalOffset()));
                }
                // Unlike the other fields, a rendition is passed to RenditionUtil.create even when
                // it is an empty string.
                if(digested.rendition!=null) {
                    blp.setRendition(RenditionUtil.create(digested.rendition));
                }
                // A zoom limit is applied only when both its value and its linear unit are
                // present, although only the value reaches the setter.
                if(digested.zoomMin!=null && !digested.zoomMin.equals("")
                        && digested.zoomMinLinearUnit!=null && !digested.zoomMinLinearUnit.equals("")) {
                    blp.setZoomMin(digested.getZoomMin());
                }
                if(digested.zoomMax!=null && !digested.zoomMax.equals("")
                        && digested.zoomMaxLinearUnit!=null && !digested.zoomMaxLinearUnit.equals("")) {
                    blp.setZoomMax(digested.getZoomMax());
                }
            }

        } catch (Exception e) {
            log.error("",e);
        }

        return blp;
    }


    /**
     * All lines go to the debug log; the first exception, for instance from a null rendition or
     * distance, is logged and skips the remaining lines, while the closing banner always goes to
     * standard error.
     */
    public static void printLabelProperties(BaseLabelProperties p)  {
        try {
            log.debug("********** PRINTING LABEL PROPERTIES ************");

            log.debug("H alignment       ="+convertAlignment(p.getHorizontalAlignment()));
            log.debug("V alignment       ="+convertAlignment(p.getVerticalAlignment()));
            log.debug("Offset            ="+((p.getOffset() != null)? p.getOffset().x+", "+p.getOffset().y : "NULL"));
            log.debug("DuplicationAllowed="+p.isDuplicationAllowed());
            log.debug("Priority          ="+p.getPriority());
            log.debug("OverlapAllowed    ="+p.isOverlapAllowed());
            log.debug("Expression        =\""+p.getLabelExpression()+"\"");
            log.debug("getDistanceMin    ="+p.getDistanceMin().getScalarValue() +" "+ p.getDistanceMin().getLinearUnit().getName());
            log.debug("getDistanceMax    ="+p.getDistanceMax().getScalarValue() +" "+ p.getDistanceMax().getLinearUnit().getName());
            log.debug("LabelFollowingPath="+p.isLabelFollowingPath());

            log.debug("Rend,FontFamily   ="+p.getRendition().getString(Rendition.FONT_FAMILY));
            log.debug("Rend,FontSize     ="+p.getRendition().getDistance(Rendition.FONT_SIZE).getScalarValue());
            log.debug("Rend,Foreground   ="+p.getRendition().getColor(Rendition.SYMBOL_FOREGROUND));
            log.debug("Rend,Fore Opacity ="+p.getRendition().getFloat(Rendition.SYMBOL_FOREGROUND_OPACITY));
            log.debug("Rend,Background   ="+p.getRendition().getColor(Rendition.SYMBOL_BACKGROUND));
            log.debug("Rend,Fore Opacity ="+p.getRendition().getFloat(Rendition.SYMBOL_BACKGROUND_OPACITY));
        } catch (Exception e) {
            log.error("",e);
        }
        System.err.println("*************** PRINTING DONE ******************");
    }


    /**
     * Returns a readable name for an alignment value.
     *
     * @param align
     * @return
     */
    public static String convertAlignment(Integer align) {
        // Only the two centre constants get names; any other value is returned as its number with
        // a note appended.
        if(align==LabelProperties.HORIZ_ALIGN_CENTER) {
            return "HORIZ_ALIGN_CENTER";
        } else if (align==LabelProperties.VERT_ALIGN_CENTER) {
            return "VERT_ALIGN_CENTER";
        } else {
            return (align+" NOT IMPLEMENTED YET, add it plz");
        }
    }

    /**
     * Manual harness: it builds a rendition from a sample string, reads an XML file from a fixed
     * local path, joins its lines without separators, then parses the text and logs the result.
     */
    public static void main(String args[]) {
        try {
        RenditionUtil.create("Label Line None Position Center Font (\"Arial\",33,10,16777215) Pen (1,2,0)");
        FileReader fr = new FileReader("c:\\temp\\testy\\TestPointLabelProperties.xml");
        BufferedReader br = new BufferedReader(fr);
        StringBuffer sb = new StringBuffer();

        for(String line = br.readLine();line!=null;line=br.readLine()) {
            sb.append(line);
        }

        BaseLabelProperties blp = LabelUtils.getBaseLabelProperties(sb.toString());
        LabelUtils.printLabelProperties(blp);

        } catch (Exception e) {
            log.error("",e);
        }
    }
}
