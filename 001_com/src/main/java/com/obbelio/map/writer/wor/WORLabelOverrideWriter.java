/*
 * Builds one label "Override Add" clause from the label held by a LabelOverride and writes it to
 * the writer. A keyword clause is appended only when its flag is set on the override, except
 * "Enable On", which is always written. The clauses are appended in a fixed order that does not
 * follow the numbering in the inline comments. The whole clause is buffered and written in a
 * single call.
 */
package com.obbelio.map.writer.wor;

import com.obbelio.map.om.Font;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.LabelOverride;
import com.obbelio.map.om.ZoomRange;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WORLabelOverrideWriter{
    
	public static void writeOverrides(LabelOverride override, Writer writer) throws IOException {

		Label l = override.getLabel();
		
		// The leading CRLF and the spaces start the clause on its own indented line.
		StringBuffer overrideBuff = new StringBuffer("\r\n      Override Add \"Layer Label Override\"");

		// 1. Zoom
		if (override.isOverride(LabelOverride.OVR_ZOOM)) {
			ZoomRange zr = l.getZoomRange();
			// If no zoom range is set, the Zoom clause is left out. The casts drop fractions, so a
			// minimum of 1500.7 is written as 1500.
			if (zr != null)
				overrideBuff.append(" Zoom (").append((int) zr.getMin()).append(", ").append((int) zr.getMax()).append(")").append(" Units \"").append(zr.getUnit()).append("\"");
		}

		// Enable On is always written for label overrides.
		overrideBuff.append(" Enable On");

		// 3. Line
		if (override.isOverride(LabelOverride.OVR_LINE_TYPE)) {
			// A line type that matches none of the three constants writes no Line clause.
			switch(l.getLineType()){
			// NONE, SIMPLE, ARROW
			case Label.miLineTypeNone: overrideBuff.append(" Line None"); break;
			case Label.miLineTypeSimple: overrideBuff.append(" Line Simple"); break;
			case Label.miLineTypeArrow: overrideBuff.append(" Line Arrow"); break;
			}
		}

		// 2. Position
		if (override.isOverride(LabelOverride.OVR_POSITION)) {
			// These are compared with equals against the table below, so a null alignment matches
			// no entry and no Position clause is written.
			Integer horiz = l.getHorizontalAlignment();
			Integer vert = l.getVerticalAlignment();
			
			// format
			//Position <position_clause>}
			//<position_clause> :: = Center 
			// | Left 
			// | Right 
			// | Above 
			// | Above Left 
			// | Above Right 
			// | Below 
			// | Below Left 
			// | Below Right}
			Map<String, Integer[]> position = new HashMap<String, Integer[]>(){ 
				{
					// Each keyword maps to a {horizontal, vertical} alignment pair. The nine pairs
					// are distinct, so at most one keyword can match.
					put ("Center", new Integer[] {Label.HORIZ_ALIGN_CENTER, Label.VERT_ALIGN_CENTER}); 
					put("Left", new Integer[] {Label.HORIZ_ALIGN_RIGHT, Label.VERT_ALIGN_CENTER});
					put("Right", new Integer[] {Label.HORIZ_ALIGN_LEFT, Label.VERT_ALIGN_CENTER});
					put("Above Left", new Integer[] {Label.HORIZ_ALIGN_RIGHT, Label.VERT_ALIGN_BOTTOM});
					put("Above", new Integer[] {Label.HORIZ_ALIGN_CENTER, Label.VERT_ALIGN_BOTTOM});
					put("Above Right", new Integer[] {Label.HORIZ_ALIGN_LEFT, Label.VERT_ALIGN_BOTTOM});
					put("Below Left", new Integer[] {Label.HORIZ_ALIGN_RIGHT, Label.VERT_ALIGN_TOP});
					put("Below", new Integer[] {Label.HORIZ_ALIGN_CENTER, Label.VERT_ALIGN_TOP});
					put("Below Right", new Integer[] {Label.HORIZ_ALIGN_LEFT, Label.VERT_ALIGN_TOP});
				}
			};
			
			// HashMap iteration order is unspecified. This does not matter because the pairs are
			// unique.
			Iterator keyIterator = position.keySet().iterator();
			posSearch: while(keyIterator.hasNext()){
				String key = (String)keyIterator.next();
				Integer[] vals = position.get(key);
				if(vals[0].equals(horiz)&&vals[1].equals(vert)){
					overrideBuff.append(" Position ").append(key);
					// stop at the first match
					break posSearch;
				}
			}
		}
		
		// 8. Auto Label
		if (override.isOverride(LabelOverride.OVR_AUTO_RETRY)) {
			overrideBuff.append(" Auto Retry ").append(l.isAutoRetry() ? "On" : "Off");
		}

		// 4. Font
		//Font <font_clause>}
		//<font_clause> :: = Font (" <typeface>", <style>, <pt_size>, <forecolor>[, <backcolor>])
		if (override.isOverride(LabelOverride.OVR_FONT)) {
			Font f = l.getFont();
			if (f != null) {
				// The font is written as typeface description, style code, size and foreground
				// color. The style code is built by WORWriter from the style and extended style.
				overrideBuff.append(" Font (\"").append(f.getDescription()).append("\",").append(WORWriter.getFontStyle(f.getStyle(), f.getExtStyle())).append(",").append(f.getSize()).append(",").append(f.getForecolor());
				// A background color of -1 leaves out the optional fifth argument.
				if (f.getBackcolor() != -1)
					overrideBuff.append(",").append(f.getBackcolor());
				overrideBuff.append(")");
			}
		}

		// With clause
		if (override.isOverride(LabelOverride.OVR_WITH) && (l.getWithSQL() != null))
			overrideBuff.append("\r\n        With ").append(l.getWithSQL()).append(" ");
		
		// Parallel
		if (override.isOverride(LabelOverride.OVR_PARALLEL)) {
			overrideBuff.append(" Parallel ").append(l.getParallel() ? "On" : "Off");
		}

		// 5. Dups
		if (override.isOverride(LabelOverride.OVR_DUPLICATES)) {
			overrideBuff.append(" Duplicates ").append(l.getDuplicate() ? "On" : "Off");
		}

		// 6. Overlap
		if (override.isOverride(LabelOverride.OVR_OVERLAP)) {
			overrideBuff.append(" Overlap ").append(l.getOverlap() ? "On" : "Off");
		}

		// 7. Offset
		if (override.isOverride(LabelOverride.OVR_OFFSET)) {
			// The offset is written exactly as the label returns it, with no conversion.
			overrideBuff.append(" Offset ").append(l.getOffset());
		}

		// 9. Label Alpha
		if (override.isOverride(LabelOverride.OVR_TRANSPARENCY)) {
			overrideBuff.append(" LabelAlpha ").append(l.getAlpha());
		}
		
		// Nothing reaches the writer until this point, so a failure while building leaves the
		// output untouched.
		writer.write(overrideBuff.toString());
		
	}
}
