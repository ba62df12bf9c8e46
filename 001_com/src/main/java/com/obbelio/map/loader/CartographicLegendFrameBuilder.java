/*
 * Builds a CartographicLegend from a CartographicLegendFrame. When the frame has elements, each
 * element's style string is parsed two ways: into stacked visual descriptions completed for its
 * geometry type, and into a rendition that becomes one legend row beside the element's
 * description. An empty frame instead reuses the legend object of the layer whose ID the frame
 * names. Both setters must be called before build, because frame is read first and mapWrapper is
 * read in either branch. The result is read through getCartoGraphicLegend after LegendUtils
 * adjusts it for headless use.
 */
package com.obbelio.map.loader;

import com.obbelio.map.dp.advancedstyle.AdvancedStyleFeatureSetImpl;
import com.obbelio.map.om.CartographicLegendElement;
import com.obbelio.map.om.CartographicLegendFrame;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.MapUtils;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.parser.wor.WORParser;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.LegendUtils;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.legend.CartographicLegend;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.util.ArrayList;
import java.util.List;

public class CartographicLegendFrameBuilder implements Builder {
	private CartographicLegendFrame frame = null;
	private CartographicLegend cartoLegend = null;
	private MapWrapper mapWrapper = null;
	public void build() throws Exception {
        System.out.println("Building CartographicLegend");
        List<List<VisualDescription>> stylesList = new ArrayList<List<VisualDescription>>();
        // 128 is only what reaches the headless fix when the frame is empty; otherwise each
        // element overwrites it with the workspace's screen resolution.
        int screenResolution = 128;
		if(frame.size() > 0){
			// -- Set Title String --
			String title = LegendUtils.processLegendString(frame.getTitle());
			
			/* use title only */
			String legendTitle = title;
			// A present subtitle goes on a second line after a CR-LF, so "Roads" and "Major"
			// become "Roads\r\nMajor".
			if(frame.getSubTitle() != null){
				String subTitle = frame.getSubTitle();
				subTitle = LegendUtils.processLegendString(subTitle);
				legendTitle = title+"\r\n"+subTitle;
			}
			int type = 0;
			if(0 < frame.size()){
				// The legend as a whole takes its geometry type from the first element's object
				// type string.
				type = getObjectType(frame.get(0).getObjectTypeString());
			}
			cartoLegend = new CartographicLegend(legendTitle, type);
			for(int i=0;i<frame.size();i++){
				CartographicLegendElement element = frame.get(i);
                
                List<VisualDescription> stylesTemp = WORParser.readStackedStyles(element.getStyle());
                List<VisualDescription> styles = new ArrayList<VisualDescription>();
                
                // type is recomputed per element, so each element's styles and font handling
                // follow its own geometry; unrecognised strings give 0.
                type = getObjectType(frame.get(i).getObjectTypeString());
                
                for ( VisualDescription style : stylesTemp) {
                    VisualDescription completeStyle = AdvancedStyleFeatureSetImpl.getRenditionForGeometryType(type, style);
                    // Styles that cannot be completed for the type come back null and are dropped.
                    // An element's list may end up empty but is still added, which keeps
                    // stylesList index-aligned with the frame elements.
                    if (completeStyle != null) {
                        styles.add(completeStyle);
                    }
                }
                
                stylesList.add(styles);
                Rendition rendition = RenditionFactory.createFromMapBasic(element.getStyle());
                screenResolution = mapWrapper.getWorkspace().getScreenResolution();
                if(type == Geometry.TYPE_POINT){
                    //symbols: convert the font size from points to pixels for the screen resolution
                    try{
                        if(rendition.getValue(Rendition.FONT_SIZE)!=null){
                            // The font size is read as a Distance, converted to points and
                            // rounded, then scaled to pixels for the workspace resolution, so
                            // symbol sizes match the screen.
                            int size = (int)Math.round(((Distance)rendition.getValue(Rendition.FONT_SIZE)).getScalarValue(LinearUnit.point));
                            size = MapUtils.transformFontSizeToPixels(screenResolution, size);
                            rendition.setValue(Rendition.FONT_SIZE, size);                            
                        }
                    }catch(Exception niFSE){}//font size probably not defined, skip
                }
				
				cartoLegend.addRow(rendition, element.getDescription());
			}
		}else{
			//no frame elements created, use layer legend
			LayerInterface li = mapWrapper.getWorkspace().
			getGeoset().findLayerByID(frame.getLayerID());
			// In this branch stylesList stays empty and screenResolution stays 128 for the
			// headless fix below.
			cartoLegend = (CartographicLegend)li.getCartoLegendObject();
		}
		LegendUtils.fixLegendForHeadlessSupport(cartoLegend , stylesList, frame, screenResolution);
	}

	/**
	 * @param mapWrapper The mapWrapper to set.
	 */
	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}

	public void setCartographicLegendFrame(CartographicLegendFrame frame) {
		this.frame = frame;
	}
	
	public CartographicLegend getCartoGraphicLegend(){
		return cartoLegend;
	}
	/**
	 * Matching is case-insensitive on "region", "line" and "symbol"; any other string returns 0,
	 * and a null string throws NullPointerException.
	 */
	private int getObjectType(String objectTypeString){
		if(objectTypeString.equalsIgnoreCase("region")){
			return Geometry.TYPE_REGION;
		}else if(objectTypeString.equalsIgnoreCase("line")){
			return Geometry.TYPE_LINE;
		}else if(objectTypeString.equalsIgnoreCase("symbol")){
			return Geometry.TYPE_POINT;
		}
		return 0;
	}


}
