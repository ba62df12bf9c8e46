package com.obbelio.map.tools.themes.server;

/**
 * Theme type enum.
 */
public interface ThemeType {

    /**
     * Individual type.
     */
    public static final String INDIVIDUAL = "individual";
    
    /**
     * Continous type.
     */
    public static final String CONTINOUS = "continous";
    
    /**
     * Classified type.
     */
    public static final String CLASSIFIED = "classified";
    
    /**
     * Proportional type.
     */
    public static final String PROPORTIONAL = "proportional";
    
    /**
     * Bar chart type.
     */
    public static final String BAR_CHART = "barchart";
    
    /**
     * Pie chart type.
     */
    public static final String PIE_CHART = "piechart";

}
