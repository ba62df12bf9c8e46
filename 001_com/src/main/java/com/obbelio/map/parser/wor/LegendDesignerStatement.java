package com.obbelio.map.parser.wor;

import com.obbelio.map.om.CartographicLegend;
import com.obbelio.map.om.Workspace;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads a "Create Designer Legend" block line by line into a new CartographicLegend.
 */
public class LegendDesignerStatement extends AbstractStatement{
	private static Log log = LogFactory.getLog(LegendDesignerStatement.class);  

	private BufferedReader bReader =null;
	private Workspace workspace = null;
	private CartographicLegend cartoLegend = null;
	
	public LegendDesignerStatement(Workspace wks,BufferedReader bReader) throws IOException {
		this.bReader = bReader;
		this.workspace = wks;
		this.cartoLegend = new CartographicLegend();
		this.parseCartographicLegend();
		// The legend is installed even when the header line is absent, in which case it stays
		// empty.
		workspace.setCartographicLegend(cartoLegend);
	}

	/*
	Create Designer Legend 
	Position (1.8m, 5m) Units "m" 
	Window Title "Designer Legend if needed"    
	Title "Legend Needed" Width 9m Height 1.453948m  Units "m"  
	Scrollbars Off  Style Size Width 6m Height 50m Units "in"  
	Portrait 
	Default Frame Title "Legend Needed"  Style Size Length 2.2m  Style Orientation  Horizontal  Bar Thickness 0.111125m Layer Pad 0.02m etc...  Style Bodytext  SampleWidth...
	Frame ....
	*/
	
	private void parseCartographicLegend() throws IOException{
		// mark(256) lets reset() give the line back when it is not the expected one. A line longer
		// than 256 characters may make reset() fail.
		bReader.mark(256);
		String line = bReader.readLine();
		if(!line.trim().toLowerCase().startsWith("create designer legend")){
			bReader.reset();
			return;
		}
		// Each step consumes its line only when the prefix matches, so these calls must follow the
		// line order of the block.
		this.parseWindowPosition();
		this.parseWindowSize();
		this.parseWindowTitle();
		this.parseTitle();
		this.parseScrollbars();
		this.parseOrientation();
		this.parseStyleSize();
		this.parseDefaultFrameTitle();
		this.parseDefaultFrameStyle();
		this.parseDefaultFrameBorder();
		
		// Each pass reads one frame. A message containing "No Frame" ends the loop quietly; any
		// other exception is logged and also ends it.
		while(true){
			try{
				new CartographicLegendFrameStatement(this.workspace.getGeoset(),this.cartoLegend,bReader);
			}catch(Exception ex){
				if((ex.getMessage()!=null)&&(ex.getMessage().indexOf("No Frame")!=-1)){
					return;
				}
				log.error("", ex);
				return;
			}
		}
	
	}
	
//	 Create Designer Legend 
//	 Position (1m, 6.8181m) Units "m" 
	private void parseWindowPosition() throws IOException{
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if(!line.startsWith("Position")){
			bReader.reset();
			return;
		}
		cartoLegend.setWindowPosition(line);
	}
	
	private void parseWindowSize() throws IOException{
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if(!line.startsWith("Width")){
			bReader.reset();
			return;
		}
		cartoLegend.setWindowSize(line);
	}
	
//	Window Title "Designer Legend if needed"   
	private void parseWindowTitle() throws IOException{
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if(!line.startsWith("Window Title")){
			bReader.reset();
			return;
		}
	}

//	Title "Legend Needed" Width 9m Height 7.271945m  Units "m"  
	private void parseTitle() throws IOException{
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if(!line.startsWith("Title")){
			bReader.reset();
			return;
		}
		bReader.reset();
		String s=parseString(bReader);
		line = bReader.readLine();
		cartoLegend.setTitle(s);		
	}
	
//	Scrollbars Off  Style Size Width 6m Height 8.181835m Units "in"  
	
	private void parseScrollbars() throws IOException{
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if(!line.startsWith("Scrollbars")){
			bReader.reset();
			return;
		}
		cartoLegend.setScrollbars(line);
	}
	
	private void parseStyleSize() throws IOException{
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if(!line.startsWith("Style Size")){
			bReader.reset();
			return;
		}
		cartoLegend.setStyleSize(line);
	}
//	Portrait 

	private void parseOrientation() throws IOException{
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if(!(line.startsWith("Portrait")||line.startsWith("Landscape")||line.startsWith("Custom"))){
			bReader.reset();
			return;
		}
		cartoLegend.setOrientation(line);
	}	
	
	private void parseDefaultFrameTitle() throws IOException{
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if(!line.startsWith("Default Frame Title")){
			bReader.reset();
			return;
		}
		cartoLegend.setDefaultFrameTitle(line);
	}
	
	//	 Default Frame Style  Style Size Length 7.271945m  Style Orientation  Vertical  Bar Thickness 0.166025m Layer Pad 0.027778m etc...  Style Bodytext
	private void parseDefaultFrameStyle() throws IOException{
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if(!line.startsWith("Default Frame Style")){
			bReader.reset();
			return;
		}		
		cartoLegend.setDefaultFrameStyle(line);
	}

	// Default Frame Border Pen (1,2) Color "RGB(0, 0, 0)" Brush  (1,1)  Color "RGB(0, 0, 0)" Shadow  (8,0)  Color "RGB(0, 0, 0)"
	private void parseDefaultFrameBorder() throws IOException{
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if(!line.startsWith("Default Frame Border")){
			bReader.reset();
			return;
		}
	}
	
}
