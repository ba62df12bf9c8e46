package com.obbelio.map.util;

import com.obbelio.map.om.CartographicLegendFrame;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.beans.util.RenditionBox;
import com.zalberio.legend.CartographicLegend;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers that make MapJ cartographic legends lay out and paint without a display, wrap
 * legend titles, and decide layer visibility from zoom ranges.
 */
public class LegendUtils{
    static Log log = LogFactory.getLog(LegendUtils.class);
    /* ========================== Constants ========================== */

    private static final BufferedImage DUMMY_IMAGE =
        new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    /**
     * Throwaway 1x1 paint target. Painting into it only forces components to build their contents;
     * the pixels are discarded.
     */
    private static final Graphics DUMMY_GRAPHICS =
        DUMMY_IMAGE.getGraphics();
    private boolean isCustom = false;
    
    /* ========================== Static Methods ========================== */

    /**
        Attempts to force a supposedly void CartographicLegend to populate
        itself.  If this is successful, then some of its inner components
        will be non-void and accessible.

        @param legend The legend in question.
    */
    public static void fixLegendForHeadlessSupport(CartographicLegend legend){
    	// With an empty styles list, hasStackedStyles is false, so no stacked panels are built and
    	// the null frame is never read.
    	fixLegendForHeadlessSupport(legend, new ArrayList(),null,128);
    }
    
    /**
    Attempts to force a supposedly void CartographicLegend to populate
    itself.  If this is successful, then some of its inner components
    will be non-void and accessible.
    If a rendition box of the legend has more than one style, its
    components are replaced by stacked style panels so that every style
    is drawn.

    @param legend The legend in question.
    @param stylesList List of style list for this layer
    @param frame The legend frame providing the descriptions
    @param resolution The resolution used to draw the styles
*/
    public static void fixLegendForHeadlessSupport(CartographicLegend legend, List<List<VisualDescription>> stylesList, CartographicLegendFrame frame, int resolution) {
		// Any exception is logged and swallowed, so the legend keeps whatever layout it had
		// reached at that point.
		try{
        // Attempt to force a populate call (probably responding to a paint).
        legend.addNotify();

        // The legend needs some size parameters to continue.  We get a default here...
        Dimension size = legend.getPreferredSize();
        legend.setSize(size);
        legend.validate();

        if(stylesList.size() == 1)
        	log.info("fixLegendForHeadlessSupport: Setting breakpoint for debugging");
        
        // Now we access the layouts
        Component comps[] = legend.getComponents();
        Component comps2[] = null;
        Component comps3[] = null;
        List<VisualDescription> styles = null;
        String description ="";
        for (int i=0;i<comps.length;++i){
            // Fill in the hierarchy...
            if (comps[i] instanceof Container){
                comps2 = ((Container) comps[i]).getComponents();

                for (int j=0;j<comps2.length;++j){
                	Component paintComponent = comps2[j];
                    // And the flattened level... this setup would only happen if there
                    // were more components.
                    if (comps2[j] instanceof Container) {
                    	comps3 = ((Container) comps2[j]).getComponents();
                    	// The counter pairs the n-th RenditionBox of this inner container with
                    	// stylesList.get(n) and frame.get(n). It restarts at zero for each inner
                    	// container.
                    	int renditionBoxCount = 0;
                        // Replacement panels are built only when some rendition box has more than
                        // one style. Otherwise the original child is painted unchanged.
                        if (comps3.length >0 && hasStackedStyles(stylesList)){
                            LegendPanel legendPanel = new LegendPanel();
                            paintComponent = legendPanel;
                            if(legend.getTitle().contains("multiple1"))
                            	log.info("Break for title: multiple1");
                            legendPanel.setName(legend.getTitle()+i+" Components");
                            legendPanel.setOriginalBounds(comps2[j].getBounds());
                            legendPanel.setLegend(legend);
                            legendPanel.setOriginalSize(comps2[j].getPreferredSize());
                            int componentOffset = 0;
                            // Now we access the layouts
	                        for (int k=0;k<comps3.length;++k){
	                            if (comps3[k] instanceof RenditionBox ){
	                            	styles = stylesList.get(renditionBoxCount);
	                            	// An empty style list skips this box after advancing
	                            	// renditionBoxCount, so the next box is matched with the next
	                            	// style list.
	                            	if(styles.size() <= 0){
	                            		renditionBoxCount++;
	                            		continue;
	                            	}
	                            	LegendPanel panel = new StackedLegendPanel();
	                            	// After the loop this holds the x of the last box that got a
	                            	// panel, and it becomes panelOffset.
	                            	componentOffset = comps3[k].getX();
	                            	legendPanel.add(panel);
	                            	panel.resize();
	                            	panel.setName("Style Panel ["+i+""+k+"] ");
	                            	styles = stylesList.get(renditionBoxCount);
	                            	description = frame.get(renditionBoxCount).getDescription();
	                            	for(VisualDescription style:styles)
	                            		panel.addRow(frame.get(renditionBoxCount).getObjectTypeString(), description, resolution, style);	
	                            	renditionBoxCount++;
	                            }
	                        }
	                    	legendPanel.panelOffset =  componentOffset;
	                    	CustomLegend legendParent = new CustomLegend(legend, legendPanel);
	                    	legendParent.copyBounds(comps2[j]);
	                    	legendPanel.calcComponentSize();
	                    	legendParent.copyLegend(i, j);
	                    	// Storing the recalculated size here lets the final setSize below pick
	                    	// up the stacked layout.
	                    	legend.setPreferredSize(legendParent.elementPanel.recalculateSize());
	                    }
                    }
                    // Paints either the original child or its replacement panel, forcing it to
                    // populate.
                    paintComponent.paint(DUMMY_GRAPHICS);
                }
            }
        }	

        // Re-read because building stacked panels may have changed the preferred size.
        size = legend.getPreferredSize();
        log.info("legend size: "+legend.getPreferredSize());
        legend.setSize(size);
        legend.validate();
		}catch(Exception e){
			log.info("fixLegendForHeadlessSupport: Setting break point - "+e.getMessage());
		}
    }
    
    /**
     * The subtitle is used only when a title exists. Title and subtitle are each wrapped, then
     * joined with CRLF. With no title, the wrapped default is returned.
     */
    public static String getCartoLegendTitleForMapJ(String defaultTitle, Legend legend){
		String legendTitle = processLegendString(defaultTitle);
		if(legend.getTitle() != null){
    		String title = legend.getTitle();
    		title = processLegendString(title);
    		legendTitle = title;
	    	if(legend.getSubTitle() != null){
	    		String subTitle = legend.getSubTitle();
	    		subTitle = processLegendString(subTitle);
	    		legendTitle = title+"\r\n"+subTitle;
	    	}
    	}
		return legendTitle;
    }
    
    /**
     * Recursively breaks lines longer than 24 characters at the first space at or after index 24.
     * The space is dropped and CRLF is inserted. For example, a 30-character line with a space at
     * index 26 becomes 26 characters, CRLF, then 3 characters. A line with no space from index 24
     * on stays unbroken.
     */
    public static String processLegendString(String line){
    	int length=line.length();
    	if (length >24){
	    	// break the line at the first whitespace found from position 24 on
	    	int index = line.indexOf(" ",24);
	    	if(index != -1){
	    		line = line.substring(0,index)+"\r\n"+processLegendString(line.substring((index+1)));
	    	}
    	}return line;
    }
    
	/**
	 * A layer without a legend is never visible. When its zoom range is active, visibility depends
	 * only on the current zoom, and the layer's own visible flag is ignored.
	 */
	public static boolean isVisible(MapWrapper mapWrapper, LayerInterface layer, boolean dontApplyZoomLayering) throws Exception {
		if(layer.getLegend() == null)
			return false;
		
		if (dontApplyZoomLayering) 
			return layer.isVisible();
		
		if (layer.getZoomRange() != null && layer.getZoomRange().isActive()) {
			if (layer.getLegend() == null) 
				return false;
			MapJ mapJ = mapWrapper.getMapJ();
			// Distance units are switched so getZoom is measured in the zoom range's unit. The
			// finally block restores them on the shared MapJ even if creating the unit throws.
			LinearUnit oldUnits = mapJ.getDistanceUnits();
			try {
				LinearUnit distanceUnits = UnitFactory.createLinearUnit(layer.getZoomRange().getUnit());
				mapJ.setDistanceUnits(distanceUnits);
				double z = mapJ.getZoom();
				// Both bounds are exclusive, so a zoom exactly at min or max counts as hidden.
				return layer.getZoomRange().getMin() < z && z < layer.getZoomRange().getMax();
			} finally {
				mapJ.setDistanceUnits(oldUnits);
			}
		} 
		return layer.isVisible();
	}
    
	/**
	 * Checks if any rendition box of this style list has more than one style
	 *@param stylesLists: list containing a list for each rendition box
	 *@return boolean
	 */
	private static boolean hasStackedStyles(List<List<VisualDescription>> stylesLists){
		boolean hasMultiple = false;
		for(List<VisualDescription> list:stylesLists){
			if(list.size() > 1){
				hasMultiple = true;
				break;
			}
		}
		return hasMultiple;
	}
	
        /**
         * Paints only inner containers that have children. The returned Graphics is not disposed
         * here.
         */
        public static Graphics addCartoElements(CartographicLegend legend, BufferedImage image){
        
            // Get the image graphics and paint the legend's non-empty inner
            // containers into it.
            Graphics g = image.getGraphics();
            Component comps[] = legend.getComponents();
            Component comps2[] = null;
            Component comps3[] = null;    	
        	for (int i=0;i<comps.length;++i){
            if (comps[i] instanceof Container){
                comps2 = ((Container) comps[i]).getComponents();
                for (int j=0;j<comps2.length;++j){
                    comps3 = ((Container) comps2[j]).getComponents();
                    // And the flattened level... this setup would only happen if there
                    // were more components.
                    if (comps2[j] instanceof Container &&
                        ((Container) comps2[j]).getComponents().length > 0){
                        comps2[j].paint(g);
                        }
                    }
                }
            }
            return g;
    }
        
        public static Dimension resizeLegend(Component panel) {
        	// The panel must be a CustomLegend, or this cast throws.
        	CustomLegend legendPanel = (CustomLegend)panel;
    		Rectangle bounds = legendPanel.getBounds();
    		bounds.width = 0;
    		bounds.height = 0;
    		// The size is read back only after every legend component has been positioned, in
    		// array order.
    		for(int i=0;i<legendPanel.legendComps.length;i++){
    			legendPanel.positionNextChild(legendPanel.legendComps[i]);
    		}
    		bounds = legendPanel.getBounds();
    		return new Dimension(bounds.width, bounds.height);
    	}
    
    
}
