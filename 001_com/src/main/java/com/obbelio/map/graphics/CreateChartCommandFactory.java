/*
 * Turns a map of string settings into a configured bar or pie chart command, chosen by the "type"
 * entry regardless of case. A flag is true only for the text "true" in any case; numbers are
 * parsed with Double.parseDouble, and the brush, value and max value lists are read as
 * ";"-separated tokens. Value arrays are sized from the brush count, so the brush list decides how
 * many values are kept.
 */
package com.obbelio.map.graphics;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Creates the chart command based on the type of chart asked
 * for.
 */
public class CreateChartCommandFactory {
    private static final String TYPE = "type";
    private static final String BAR = "bar";
    private static final String PIE = "pie";


    /**
     * Creates a chart command based on the type of chart as specified in the
     * map that you provide.
     * <p>
     * In case a non-supported type of chart is provided then we send an
     * <code>RuntimeException</code>
     * </p>
     * 
     * @see AbstractCreateChartCommand
     * @param map - Should have all the keys and value to describe the chart.
     */
    public static CreateChartCommand getCommand(Map map) {
        CreateChartCommand createChartCommand = null;
        // A missing type is null, matches neither name and ends in the exception, whose message
        // then shows "null".
        String type = (String) map.get(TYPE);
        if (BAR.equalsIgnoreCase(type)) {
            createChartCommand = createCreateBarChartCommand(map);
        } else if (PIE.equalsIgnoreCase(type)) {
            createChartCommand = createCreatePieChartCommand(map);        
        } else {
            throw new RuntimeException("unknown chart type :" + type);
        }
        return createChartCommand;
    }

    private static CreateChartCommand createCreatePieChartCommand(Map map) {
    	CreatePieChartCommand cmd = new CreatePieChartCommand();
    	
    	// A missing key or any text other than "true" gives false.
    	cmd.setHalf("true".equalsIgnoreCase((String)map.get("half")));
    	// The angle and chartSize are required: Double.parseDouble throws NullPointerException for
    	// a missing key and NumberFormatException for text that is not a number.
    	cmd.setAngle(Double.parseDouble((String)map.get("angle")));
    	cmd.setCounter("true".equalsIgnoreCase((String)map.get("counter")));
		cmd.setFixed("true".equalsIgnoreCase((String)map.get("fixed")));
		cmd.setChartSize(Double.parseDouble((String) map.get("chartSize")));
		cmd.setChartSizeUnit((String) map.get("chartSizeUnit"));
		// atValue is optional; when it is missing the command keeps its own default.
		String atValue = (String) map.get("atValue");
		if (atValue != null)
			cmd.setAtValue(Double.parseDouble(atValue));
		cmd.setVarySizeBy((String) map.get("varySizeBy"));
		cmd.setBorderPen((String)map.get("borderPenStyle"));
		cmd.setPosition((String)map.get("position"));
		List list = new LinkedList();
		// StringTokenizer treats a run of ";" as a single break, so "a;;b" yields two brushes; a
		// missing list throws NullPointerException.
		String s = (String)map.get("brushStyleList");
		StringTokenizer st = new StringTokenizer(s, ";");
		while(st.hasMoreTokens()) {
			list.add(st.nextToken());
		}
		
		String[] brushs = new String[list.size()];
		brushs = (String[])list.toArray(brushs);
		
		cmd.setBrushs(brushs);
        
        int i = 0;
        //****** Create the values***////
        list.clear();
        s = (String)map.get("valueList");
        st = new StringTokenizer(s, ";");
        
        // One slot per brush: extra values overflow the array with ArrayIndexOutOfBoundsException,
        // and fewer values leave trailing zeros, e.g. three brushes with "4;5" give 4, 5, 0.
        double[] values = new double[brushs.length];
        i = 0;
        while (st.hasMoreTokens()) {
        	values[i] = Double.parseDouble(st.nextToken());
        	++i;
        }
        cmd.setValues(values);
        values = null;
		return cmd;
	}


	/**
	 * Follows the same reading rules as the pie command, adding the width, width unit and frame
	 * brush, plus a max value list for normalized charts.
	 */
	private static CreateChartCommand createCreateBarChartCommand(Map map) {
        CreateBarChartCommand cmd = new CreateBarChartCommand();
        
        cmd.setNormalized("true".equalsIgnoreCase((String)map.get("normalized")));
        cmd.setStacked("true".equalsIgnoreCase((String)map.get("stacked")));
		cmd.setFixedStacked("true".equalsIgnoreCase((String)map.get("stackedFixed")));
		cmd.setChartSize(Double.parseDouble((String) map.get("chartSize")));
		cmd.setChartSizeUnit((String) map.get("chartSizeUnit"));
		String atValue = (String) map.get("atValue");
		if (atValue != null)
			cmd.setAtValue(Double.parseDouble(atValue));
		cmd.setVarySizeBy((String) map.get("varySizeBy"));
		cmd.setBorderPen((String)map.get("borderPenStyle"));
		cmd.setFrameBrush((String) map.get("frameBrushStyle"));
		// The width is required and is parsed the same way as chartSize.
		cmd.setWidth(Double.parseDouble((String) map.get("width")));
		cmd.setWidthUnit((String) map.get("widthUnit"));
		cmd.setPosition((String)map.get("position"));
		List list = new LinkedList();
		String s = (String)map.get("brushStyleList");
		StringTokenizer st = new StringTokenizer(s, ";");
		while(st.hasMoreTokens()) {
			list.add(st.nextToken());
		}
		
		String[] brushs = new String[list.size()];
		brushs = (String[])list.toArray(brushs);
		
		cmd.setBrushs(brushs);
        
        int i = 0;
        //****** Create maxValues***////
        if (cmd.isNormalized()) {
	        list.clear();
	        s = (String)map.get("maxValueList");
	        st = new StringTokenizer(s, ";");
	        
	        double[] maxValues = new double[brushs.length];
	        i = 0;
	        while (st.hasMoreTokens()) {
	        	maxValues[i] = Double.parseDouble(st.nextToken());
	        	++i;
	        }
	        cmd.setMaxValues(maxValues);
	        maxValues = null;
        }
        
        //****** Create the values***////
        list.clear();
        s = (String)map.get("valueList");
        st = new StringTokenizer(s, ";");
        
        // Sizing the values by the brush count gives the bar command exactly one brush for each
        // value index that createChartMapJ reads.
        double[] values = new double[brushs.length];
        i = 0;
        while (st.hasMoreTokens()) {
        	values[i] = Double.parseDouble(st.nextToken());
        	++i;
        }
        cmd.setValues(values);
        values = null;
		return cmd;
	}
}
