/*
 * Serves a GIF image with a black polyline drawn through screen points sent by the client, at a
 * size the client requests. The request gives the image size and a comma-separated coordinate
 * list. The points are parsed into parallel x and y arrays, drawn on a transparent ARGB image and
 * written straight to the response by a GIF encoder. Returning null tells Struts the response is
 * complete, so no forward follows.
 */
package com.obbelio.map.tools.rule;

import Acme.JPM.Encoders.GifEncoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>
 * This action creates an image that contains a polyline. It returns the image to be appended to the map.
 * </p>
 * 
 */

public class CreateRuleImageAction extends Action {
	
		private static final Log log=LogFactory.getLog(CreateRuleImageAction.class);



    /**
     * Execution of the processes for this Action.
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws IOException
     * @throws ServletException
     * 
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
      
        String mimeType = request.getParameter("mimeType");
        log.debug("---Image mimeType="+mimeType);
        mapping.findForward(
                "map.graphics.samples.SampleSelectionImageAction.succes").getPath();

        int i = 0;
        BufferedImage image = null;
        int xPoints[] = null;
        int yPoints[] = null;
        String pointsTemp = request.getParameter("points");
        // A missing or non-numeric imgWidth or imgHeight throws NumberFormatException here, before
        // the try block, so it propagates out of execute.
        int imgWidth = Integer.valueOf(request.getParameter("imgWidth")).intValue();
        int imgHeight = Integer.valueOf(request.getParameter("imgHeight")).intValue();
        int pts = 0;
        
        // Tokens alternate x,y. For example, "10,20,30,40" gives pts 2, xPoints {10,30} and
        // yPoints {20,40}.
        StringTokenizer st = new StringTokenizer(pointsTemp, ",");
        pts=st.countTokens()/2;
        xPoints=new int[pts];
        yPoints=new int[pts];
        i=0;
        while (st.hasMoreTokens()) {
        	xPoints[i] = Integer.valueOf(st.nextToken()).intValue();
        	yPoints[i] = Integer.valueOf(st.nextToken()).intValue();
        	i++;
        }

        try {
            // With TYPE_INT_ARGB, pixels that are not drawn stay fully transparent, so only the
            // line shows when the image is laid over the map.
            image = new BufferedImage(imgWidth, imgHeight,
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = (Graphics2D) image.getGraphics();
            g.setBackground(Color.black);
            g.setColor(Color.black);
            
            // drawPolyline joins consecutive points and does not close the shape, and with fewer
            // than two points nothing visible is drawn.
            g.drawPolyline(xPoints,yPoints,pts);
            g.dispose();
            
        } catch (Exception e) {
        		// Only failures while creating or drawing the image land here, and the client
        		// receives a 500 status.
        		log.error(e);
        		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        		return null;
        }

        request.setAttribute("image", image);
        request.setAttribute("mimeType", mimeType);
        
        // The output is always GIF, whatever mimeType was sent.
        GifEncoder gifEncoder = new GifEncoder(image, response.getOutputStream());
        gifEncoder.encode();
        
        image.flush();

        // Null means the response has already been written.
        return null;

    }

}// end of class
