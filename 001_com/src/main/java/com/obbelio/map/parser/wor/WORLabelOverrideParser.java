package com.obbelio.map.parser.wor;

import com.obbelio.map.om.Font;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.LabelOverride;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.map.util.MapBasicStyleUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WORLabelOverrideParser {
	
	public static String LABEL_OVERRIDE = "Override Add \"Layer Label Override\"";
	
	private static final Pattern zoomPattern = Pattern.compile("Zoom \\(([\\d\\.]+),\\s+([\\d\\.]+)\\)\\s+Units\\s+\"(\\w+)\"\\s+");
	private static final Pattern positionPattern = Pattern.compile("Position\\s+((?:Center|Left|Right|Above|Below|\\s+){1,3})");
	private static final Pattern lineTypePattern = Pattern.compile("Line\\s+(None|Arrow|Simple)");
	// a label with is " Margin 2  With Name"
	private static final Pattern withPattern1 = Pattern.compile("With\\s+(.+)\\s{2}");
	// or it is more than one fields in the with line
	private static final Pattern withPattern2 = Pattern.compile("With\\s+(.+)");
	private static Log log = LogFactory.getLog(WORLabelOverrideParser.class);
	/**
	 * A label calls parse line for every label in the command
	 * @param parentLabel latest label to be populated
	 * @param line  the label line itself
	 * @param reader reader to next line
	 * @return the next line, or null if the line is not a label override or parsing failed
	 */
	public static String parseLine(Label parentLabel, String line, BufferedReader reader) {
		try {
			if(!line.startsWith(LABEL_OVERRIDE)){
				return null;
			}
			LabelOverride override = new LabelOverride(parentLabel);		
			String resultString = WORParser.readLine(reader);
			if(isWithLine(resultString)){
				line += getWith(override, resultString);
				resultString = WORParser.readLine(reader);
			}
			ZoomRange zr = getZoomRange(line);
			if(zr != null){
				override.getLabel().setZoomRange(zr);
				override.setOverride(LabelOverride.OVR_ZOOM);
			}
			boolean enabled = isEnabled(line);
			setPosition(override, line);
			Font font = MapBasicStyleUtils.parseFont(line);
			if(font != null){
				override.getLabel().setFont(font);
				override.setOverride(LabelOverride.OVR_FONT);
			}
			setLineType(override, line);
			setTransparency(override, line);
			setParallel(override, line);
			setAutoRetry(override, line);
			setOverlap(override, line);
			setDuplicates(override, line);
			setOffset(override, line);
			setAuto(override, line);
			Pen pen = MapBasicStyleUtils.parsePen(line);
			if(pen != null){
				override.getLabel().setPen(pen);
			}
			if(enabled){
				parentLabel.getOverrides().add(override);
			}
			return resultString;
		}catch(Exception e){
			log.error("error parsing the Label Override line", e);
		}
		return null;
	}

	/**
	 * Reads the Zoom clause of an override line, for example:
	 *     Zoom (10, 4160.12774843674) Units "m"
	 * 
	 * @param line - the override line
	 * @return the zoom range, or null if there is no Zoom clause
	 */
	private static ZoomRange getZoomRange(String line){ 
		Matcher m = zoomPattern.matcher(line);
		if(m.find()){
            float min = Float.parseFloat(m.group(1));
            float max = Float.parseFloat(m.group(2));
            String units = m.group(3);
            return new ZoomRange(min, max, units, true);
		}
		return null;
	}
	
	private static boolean isEnabled(String line){
		Boolean enabled = getOnOff("Enable", line);
		if(enabled != null)
			return enabled;
		return false;
	}
	private static void setPosition(LabelOverride override, String line){
		Matcher m = positionPattern.matcher(line);
		if(m.find()){
            String pos = m.group(1);
            WORParser.parseLabelPosition(override.getLabel(), pos);
            override.setOverride(LabelOverride.OVR_POSITION);
		}
	}
	private static void setLineType(LabelOverride override, String line){
		Matcher m = lineTypePattern.matcher(line);
		if(m.find()){
            String type = m.group(1);
            WORParser.parseLabelLineType(override.getLabel(), type);
            override.setOverride(LabelOverride.OVR_LINE_TYPE);
		}
		
	}
	private static void setTransparency(LabelOverride override, String line){
		Integer alpha = getInt("LabelAlpha", line);
		if(alpha != null){
			override.getLabel().setAlpha(alpha);
			override.setOverride(LabelOverride.OVR_TRANSPARENCY);
		}
	}
	private static void setParallel(LabelOverride override, String line){
		if(line.contains("Follow Path")){
			override.getLabel().setLabelFollowingPath(true);
			override.setOverride(LabelOverride.OVR_FOLLOW_PATH);
			Integer percent = getInt("Percent\\s+Over", line);
			if(percent != null)
				override.getLabel().setFollowPathOver(percent);
		}else{
			Boolean parallel = getOnOff("Parallel", line);
			if(parallel != null){
				override.getLabel().setParallel(parallel);
				override.setOverride(LabelOverride.OVR_PARALLEL);
				// turn off follow path if it was set
				if(parallel.booleanValue())
					override.getLabel().setLabelFollowingPath(false);
			}
		}
	}
	private static void setAutoRetry(LabelOverride override, String line){
		Boolean autoRetry = getOnOff("Auto\\s+Retry", line);
		if(autoRetry != null){
			override.getLabel().setAutoRetry(autoRetry);
			override.setOverride(LabelOverride.OVR_AUTO_RETRY);
		}
	}
	private static void setOverlap(LabelOverride override, String line){
		Boolean overlap = getOnOff("Overlap", line);
		if(overlap != null){
			override.getLabel().setOverlap(overlap);
			override.setOverride(LabelOverride.OVR_OVERLAP);
		}
	}
	private static void setDuplicates(LabelOverride override, String line){
		Boolean dups = getOnOff("Duplicates", line);
		if(dups != null){
			override.getLabel().setDuplicates(dups);
			override.setOverride(LabelOverride.OVR_DUPLICATES);
		}
	}
	private static void setOffset(LabelOverride override, String line){
		Integer offset = getInt("Offset", line);
		if(offset != null){
			override.getLabel().setOffset(offset);
			override.setOverride(LabelOverride.OVR_OFFSET);
		}
	}
	
	private static Integer getInt(String fieldName, String line){
		Pattern intPattern = Pattern.compile(fieldName +"\\s+(\\d+)");
		Matcher m = intPattern.matcher(line);
		if(m.find()){
			return new Integer(m.group(1));
		}
		return null;
	}
	/**
	 * Reads an On/Off value following the given field name.
	 * 
	 * @param fieldName regular expression for the field name
	 * @param line the override line
	 * @return true for On, false for Off, or null if the field is not present
	 */
	private static Boolean getOnOff(String fieldName, String line){
		Pattern intPattern = Pattern.compile(fieldName +"\\s+(On|Off)");
		Matcher m = intPattern.matcher(line);
		if(m.find()){
			return "On".equalsIgnoreCase(m.group(1));
		}
		return null;
		
	}
	private static void setAuto(LabelOverride override, String line){
		Boolean auto = getOnOff("Auto", line);
		if(auto != null){
			override.getLabel().setAuto(auto);
			override.setOverride(LabelOverride.OVR_AUTO);
		}
	}
	private static String getWith(LabelOverride override, String newLine) throws IOException{
		newLine = newLine.trim();
		Matcher m = withPattern1.matcher(newLine);
		if(!m.find()){
			m = withPattern2.matcher(newLine);
			if(!m.find()){
				return newLine;
			}
		}
		String with = m.group(1);
		override.getLabel().setWith(with);
		override.setOverride(LabelOverride.OVR_WITH);
		// now see if there is other stuff here
		int pos = newLine.indexOf("  ");
		if(pos > 0){
			// return the rest of the line
			return newLine.substring(pos+1);
		}
		return "";
	}
	private static boolean isWithLine(String resultString){
		return resultString.trim().startsWith("With") && resultString.indexOf("  ") >= 0;
	}

    public static void main(String[] args) {
        Matcher m = null;
        m = withPattern1.matcher("With Field 1  blahblah");
        System.out.println("find0: "+m.find());
        System.out.println("group0: "+m.group(1)+".");


    }


}
