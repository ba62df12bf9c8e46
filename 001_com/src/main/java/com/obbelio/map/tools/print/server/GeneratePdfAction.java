/*
 * Struts action that builds a PDF of a map instance held in the session and sends it as a
 * download. It reads the paper size, orientation, browser map size and an optional new-page flag
 * from the request. It then lays out the map image, the workspace title and description, and the
 * legend images in an in-memory iText document, and writes the bytes out under a timestamped file
 * name. ImageProcessor supplies the map and legend images, and setDeviceBounds is called with the
 * browser width and height on both the success path and the failure path. Any exception sends the
 * request to the error forward.
 */
package com.obbelio.map.tools.print.server;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GeneratePdfAction extends  Action {
    /**
     * Percentage passed to scalePercent. 75% equals 72/96, which undoes IMAGE_DPI_RATIO: for
     * example, 400 points become 533 pixels, and 533 at 75% is about 400 points again.
     */
    private final float PDF_IMAGE_DPI_RATIO = (float)75;
    private final double IMAGE_DPI_RATIO = (double)96 / (double)72; // scale factor from PDF points to image pixels
    /**
     * Page margin in points on every side; also used when fitting the map, limiting legend row
     * width and testing for page top.
     */
    private final int MARGIN = 25;
    private final Log log = LogFactory.getLog(GeneratePdfAction.class);

    public ActionForward execute(
                ActionMapping mapping,
                ActionForm form,
                HttpServletRequest request,
                HttpServletResponse response
                ) throws Exception {
        request.setCharacterEncoding("UTF-8");

        // Localized section titles and the file name prefix come from the print bundle, in the
        // session's preferredLocale.
        ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.print.client.print", (Locale)request.getSession().getAttribute("preferredLocale"));

        try {
            String mapInstanceKey = request.getParameter("mapInstanceKey");
            String orientation = request.getParameter("orientation");
            String dimension = request.getParameter("dimension");
            // A missing or non-numeric height or width throws here and ends in the catch block,
            // which returns the error forward.
            int heigth = Integer.parseInt(request.getParameter("height"));
            int width = Integer.parseInt(request.getParameter("width"));
            boolean newPage = false;
            // Any value, even an empty one, turns on the map-on-its-own-page layout; only an
            // absent parameter leaves it off.
            if (request.getParameter("mapInNewPage")!=null)
            	newPage = true;


            // Picks the page size by matching the upper-cased dimension against PageSize constant
            // names, so a4 selects PageSize.A4. An unknown name or a failed field read keeps
            // LETTER, and a null dimension throws into the catch block.
            Field[] fields = PageSize.class.getDeclaredFields();
            Rectangle papper = PageSize.LETTER;
            for(int i=0; i< fields.length; i++)
            {

                if (fields[i].getName().equals(dimension.toUpperCase()))
                {

                    try {
                        papper =(Rectangle) fields[i].get(null);
                    } catch (Exception ex){}
                    break;
                }
            }

            // Normalises to portrait first, so the landscape rotation below always yields a wide
            // page whatever orientation the matched constant had.
            if (papper.getWidth() > papper.getHeight()) {
                papper = papper.rotate();
            }
            if (orientation.equals("landscape")) {
                papper = papper.rotate();
            }

            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
            Workspace workspace = mapWrapper.getWorkspace();

            // The whole PDF is built in memory so that its exact length can be sent as
            // Content-Length.
            ByteArrayOutputStream baos= new ByteArrayOutputStream();
            Document document = new Document(papper, MARGIN, MARGIN, MARGIN, MARGIN);
            PdfWriter writer = PdfWriter.getInstance(document, baos);
            document.open();

            byte[] imgB = null;

            if (newPage){//if we need the image in a new page, we must consider differently the size of the image
            	int imgMapheight = 0;
            	// The map is fitted into this vertical space. For example, an 800x600 map with 717
            	// points free gives ratio 1.195 and width 956. That is wider than the 562 points
            	// of a Letter portrait page, so the width becomes 562 and the height becomes
            	// ceil(600*0.7025)=422.
            	imgMapheight =(int) Math.ceil(writer.getVerticalPosition(true)-2*MARGIN);//calculate the vertical space available
            	double heightRatio = (double)imgMapheight/ (double)heigth;
            	int imgMapWidth = (int) Math.ceil((double)width*heightRatio);//maintain the aspect ratio in the resulting width
            	if (imgMapWidth > (document.getPageSize().getWidth()-2*MARGIN)){//if the width is greater then the available space, the width must be scale to fit the physical size
            		imgMapWidth = (int)Math.ceil((document.getPageSize().getWidth()-2*MARGIN));
            		double widthRatio = (double)imgMapWidth/ (double)width;
                	imgMapheight = (int) Math.ceil(((double)heigth * widthRatio));//maintain the aspect ratio in the resulting height
            	}
            	// The pixel size is the point size times 96/72, so 562x422 points become 749x562
            	// pixels; the 75% scale then brings the image back to about its point size.
            	imgB = ImageProcessor.getImage(mapInstanceKey, (int)((double)imgMapWidth * IMAGE_DPI_RATIO) , (int)((double)imgMapheight * IMAGE_DPI_RATIO), request);
            	Image image = com.lowagie.text.Image.getInstance(imgB);
            	image.scalePercent(PDF_IMAGE_DPI_RATIO);
            	image.setAlignment(com.lowagie.text.Image.MIDDLE | com.lowagie.text.Image.TEXTWRAP);
            	image.setBorder(com.lowagie.text.Rectangle.BOX);
            	image.setBorderWidth(1);
            	image.setBorderColor(new Color(8, 101, 176));
                document.add(image);
                // The page break puts the title and every later section on the next page, leaving
                // the map alone on the first.
                document.newPage();
            }

            Font titleFont = FontFactory.getFont(FontFactory.HELVETICA , 14, new Color(8, 101, 176));
            Paragraph titleP = new Paragraph(workspace.getTitle(), titleFont);
            titleP.setAlignment(Paragraph.ALIGN_CENTER);
            titleP.setSpacingAfter(10);
            document.add(titleP);

            if(!newPage){
            	// The rule goes directly under the title, before the map image is added.
            	drawLine(writer, false);
            	// This overload gets no size, unlike the new-page branch, which passes the fitted
            	// pixel size.
            	imgB = ImageProcessor.getImage(mapInstanceKey, request);
            	Image image = com.lowagie.text.Image.getInstance(imgB);
            	image.scalePercent(PDF_IMAGE_DPI_RATIO);
            	image.setAlignment(com.lowagie.text.Image.ALIGN_CENTER);
            	image.setBorder(com.lowagie.text.Rectangle.BOX);
            	image.setBorderWidth(1);
            	image.setBorderColor(new Color(8, 101, 176));
                document.add(image);
            }


            Font infoTiltleFont = FontFactory.getFont(FontFactory.HELVETICA , 10, Font.BOLD, new Color(8, 101, 176));

            // add the workspace description
            if ( workspace.getDescription() != null &&  !workspace.getDescription().trim().equals("")){
                // The separator gets 10 points of padding except when the section starts at the
                // top of a fresh page.
                drawLine(writer, !isAtPageTop(writer));
                Paragraph descTitle = new Paragraph(rb.getString("print.description"), infoTiltleFont);
                descTitle.setSpacingBefore(10);
                document.add(descTitle);

                Font descFont = FontFactory.getFont(FontFactory.HELVETICA, 10);
                Paragraph descP = new Paragraph(workspace.getDescription(), descFont);
                descP.setSpacingAfter(10);
                document.add(descP);
            }


            // add the legends
            List<byte[]> legends= ImageProcessor.getLegends(mapWrapper);
            // Legends are packed left to right into rows. Each row is a paragraph of inline image
            // chunks, added to the document when the next image would pass the page width less one
            // margin.
            if ( legends.size() > 0 ){
                drawLine(writer, !isAtPageTop(writer));
                Paragraph legendsTitle = new Paragraph(rb.getString("print.legends"), infoTiltleFont);
                legendsTitle.setSpacingBefore(10);
                document.add(legendsTitle);

                Iterator legendIterator = legends.iterator();
                Paragraph legendsP = new Paragraph();
                int lineWdth = 0;
                float maxHeigth = 0;
                while(legendIterator.hasNext()){
                    byte[] legend = (byte[])legendIterator.next();
                    Image imageL = com.lowagie.text.Image.getInstance(legend);
                    imageL.scalePercent(PDF_IMAGE_DPI_RATIO);
                    imageL.setAlignment(com.lowagie.text.Image.ALIGN_CENTER);

                    // For example, on a Letter portrait page the limit is 612-25=587, so legends
                    // 200 points wide fit two to a row, since a third would reach 600.
                    if ((imageL.getScaledWidth() + lineWdth) > papper.getWidth()-MARGIN) {//so the legend don't go out of the page, if needs we'll write the legend in a next line.
                    	// If the remaining height, less the current row's tallest image and one
                    	// margin, is used up, the row goes onto a new page.
                    	if ((writer.getVerticalPosition(true) - (maxHeigth+MARGIN))<=0){
                    		document.newPage();
                    	}
                        lineWdth = 0;
                        document.add(legendsP);
                        legendsP = new Paragraph();
                        // The row height restarts, so it is recomputed from the image that opens
                        // the new row.
                        maxHeigth = 0;
                     }
                    maxHeigth = Math.max(maxHeigth, imageL.getScaledHeight());
                    lineWdth +=imageL.getScaledWidth();
                    // The chunk places the image inline with no offset and lets the line leading
                    // grow to the image height.
                    legendsP.add(new Chunk(imageL, 0, 0, true));
                }

                // The same page-break check runs for the last row, which is still unadded, but
                // without the margin allowance.
                if ((writer.getVerticalPosition(true) - maxHeigth)<=0){
                	document.newPage();
                }

                document.add(legendsP);
            }



            // set the mapwrapper back to the original size
            ImageProcessor.setDeviceBounds(mapInstanceKey, width, heigth);


            // Closing finishes the PDF into the buffer; baos.size() gives the full length only
            // after this.
            document.close();

            String namePrefix = rb.getString("print.nameprefix");

            // Hours, minutes and seconds get literal h, m and s suffixes, so a time such as
            // 14:05:09 appears as 14h05m09s and the file name holds no colons.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH'h'mm'm'ss's'");
            Date today = new Date();

            // Clears any buffered output and headers before the download headers are set.
            response.reset();
            response.setContentType("application/x-download");

            String fileName = namePrefix + " " + df.format(today) + ".pdf";

            response.setHeader("Content-Disposition","attachment; filename=\"" + fileName + "\"");
            response.setContentLength(baos.size());
            ServletOutputStream out = response.getOutputStream();

            baos.writeTo(out);

            out.close();
            System.gc();
        } catch (Exception e){
            e.printStackTrace();
            // set the mapwrapper back to the original size
            try {
                // Restores the map size from the raw parameters. This parse can fail again on the
                // same bad input, which is why it has its own catch.
                ImageProcessor.setDeviceBounds(request.getParameter("mapInstanceKey"),
                        Integer.parseInt(request.getParameter("width")),
                        Integer.parseInt(request.getParameter("height")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return mapping.findForward("error");
        }

        // Returning null tells Struts the response is already written, so no forward follows.
        return null;
    }

    /**
     * True only when the vertical position exactly equals page height minus the top margin, as on
     * a fresh page with nothing added (767 on Letter portrait).
     */
    private boolean isAtPageTop(PdfWriter writer){
        return (writer.getPageSize().getHeight() - MARGIN) == writer.getVerticalPosition(true);
    }

    /**
     * Strokes a 1 point rule between the side margins at the current vertical position, 10 points
     * lower when padding is set. Direct content does not advance the document flow, so following
     * paragraphs are not pushed down.
     */
    private void drawLine(PdfWriter writer, boolean padding){
        PdfContentByte cb = writer.getDirectContent();
        cb.setLineWidth(1f);
        float y = writer.getVerticalPosition(true);
        if (padding)
            y = y - 10;
        cb.moveTo(MARGIN, y);
        cb.lineTo(writer.getPageSize().getWidth() - MARGIN, y);
        cb.setColorStroke(new Color(116, 152, 232));
        cb.stroke();
    }
}
