/*
 * Builds the list of display classes (label, visual description, feature count) for a theme's
 * legend, localised with the given locale. execute starts a fresh Vector each time, picks a
 * builder by the theme's runtime type, and the caller reads the result through getClasses
 * afterwards. Ranged themes label each range with a localised "from–to" pattern, individual values
 * use element names (numbers reformatted for the locale), and graduated symbols rebuild their
 * legend first and skip its leading elements. A theme of any other type leaves the list empty.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.servlets.Command;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class SetStyleCommand implements Command {

    private ThemeLayer theme = null;
    /**
     * Replaced on each execute, so getClasses only ever returns the classes of the latest run.
     */
    private Vector classes = new Vector();
    private Locale locale = null;
    private ThematicInfos themeInfos = null;

    /**
     * Constructor for SetStyleCommand.
     */
    public SetStyleCommand() {
        super();
    }//SetStyleCommand

    //@see com.obbelio.servlets.Command#execute()
    public void execute() throws Exception{
        // A new Vector rather than clear(), so a list handed out by an earlier getClasses call is
        // not emptied.
        classes = new Vector();
		if (theme instanceof RangedTheme) {
			buildClassesWithRanged((RangedTheme) theme);
		} else if (theme instanceof IndividualValue) {
			buildClassesWithIndividualValue((IndividualValue) theme);
		} else if (theme instanceof GradSymbol){
			buildClassesWithGradSymbol((GradSymbol) theme);	
		}
    }//execute

    //@see com.obbelio.servlets.Command#isReadyToCallExecute()
    public boolean isReadyToCallExecute(){
        if (theme != null){
            return true;
        }
        return false;
    }//isReadyToCallExecute

    //@see com.obbelio.servlets.Command#reset()
    public void reset(){
    }//reset

    public void setTheme(ThemeLayer theme){
        this.theme = theme;
    }//setTheme

    public ThemeLayer getTheme(){
        return theme;
    }//getTheme

    public Vector getClasses(){
        return classes;
    }//getClasses

    public void setLocale(Locale locale){
        this.locale = locale;
    }//setLocale

    public void setThematicInfos(ThematicInfos themeInfos){
        this.themeInfos = themeInfos;
    }//setThematicInfos

	/**
	 * One class per range element, in range order; the count is the range's feature number.
	 */
	public void buildClassesWithRanged(RangedTheme ranged) { 
		ResourceBundle rb 
			= ResourceBundle.getBundle("com.obbelio.map.loader.LocalString", locale);

       RangeElement[] RE = ranged.getRanges().getRangeElements();
        for (int i = 0; i < RE.length; i++) { 
            // The "legend.element.to" pattern from the LocalString bundle receives the minimum and
            // maximum already formatted with formatNumber. Example: with Locale.US, 1000.5 becomes
            // "1,000.5".
            String description 
                = MessageFormat.format(rb.getString("legend.element.to"),
            			formatNumber(RE[i].getMinimalValue()),
            			formatNumber(RE[i].getMaximalValue()));
            ThemeClass tClass 
            	= new ThemeClass(description,
            	                 RE[i].getVisualDescription(),
            	                 RE[i].getNbrFeature());
            classes.addElement(tClass);
        }//for i
	}//buildClassesWithRanged
	
	/**
	 * Only elements whose display flag is set become classes, so the list can be shorter than the
	 * legend.
	 */
	public void buildClassesWithIndividualValue(IndividualValue iValue) {
			Legend legend = iValue.getLegend();
			LegendElement[] LE = legend.getLegendElements();
			String name = "";
			NumberFormat nFormat = NumberFormat.getInstance(locale);
			for (int i = 0; i < LE.length; i++) { 
				  if (LE[i].getDisplay()) {
				  	name = LE[i].getName().toString();
					// Numeric names are reparsed from their string form and reformatted for the
					// locale. Example: an Integer 1500 with Locale.GERMANY becomes "1.500".
					// Non-numeric names are used as their toString.
					if (LE[i].getName() instanceof Number)
						name = nFormat.format(Double.parseDouble(LE[i].getName().toString()));
					
					ThemeClass tClass = new ThemeClass(name,
						 LE[i].getVisualDescription(),
						 LE[i].getCount());
					classes.addElement(tClass);
				  }
			}//for i
		}//buildClassesWithIndividualValue
		
		public void buildClassesWithGradSymbol(GradSymbol grad) 
				throws CloneNotSupportedException { 
			// The legend is rebuilt for the current locale before it is read, so the elements
			// below reflect that call.
			grad.buildLegend(locale);
			Legend legend = grad.getLegend();
			LegendElement[] LE = legend.getLegendElements();
			// With an inflection description, legend element 0 is skipped; without one, elements 0
			// to 3 are skipped. Null entries are skipped in both cases.
			if(grad.getInflectVisualDescription()!=null){
				for (int i = 1; i < LE.length; i++) { 
					if(LE[i]!=null){
						ThemeClass tClass = new ThemeClass(LE[i].getName().toString(),
							 LE[i].getVisualDescription(),
							 LE[i].getCount());
						classes.addElement(tClass);
					}
				}//for i
			}else{
				for (int i = 4; i < LE.length; i++) { 
					if(LE[i]!=null){
						ThemeClass tClass = new ThemeClass(LE[i].getName().toString(),
							 LE[i].getVisualDescription(),
							 LE[i].getCount());
						classes.addElement(tClass);
					}
				}//for i
			}
		}//buildClassesWithGradSymbol


	/**
	 * Uses the locale's general number format, including its grouping separators.
	 */
	private String formatNumber(double number) {
		NumberFormat nFormat = NumberFormat.getNumberInstance(locale);
		return nFormat.format(number);
	}

	private String formatStringNumber(String value) {
		// Throws NumberFormatException when the value is not a parsable number.
		double number = new Double(value).doubleValue();
		NumberFormat nFormat = NumberFormat.getNumberInstance(locale);
		return nFormat.format(number);
	}

	/**
	 * Appends to the theme's legend one default element, then one element per range, and returns
	 * the range elements it read.
	 */
	private RangeElement[] setRangedThemeLegend(RangedTheme rangedTheme)
		throws Exception {
		ResourceBundle rb =  ResourceBundle.getBundle("com.obbelio.map.loader.LocalString",locale);
		RangeElement[] RE = rangedTheme.getRanges().getRangeElements();
		Legend legend = rangedTheme.getLegend();
		// default LegendElement
		legend.addLegendElement(
		new LegendElement(
			rb.getString("legend.element.default"),
			(VisualDescription) VisualDescription.DEFAULT.clone()));
		for (int i = 0; i < RE.length; i++) {
			// The static MessageFormat.format formats the Double arguments with the default
			// locale, not with the command's locale as formatNumber would.
			String name =
				MessageFormat.format(
					rb.getString("legend.element.to"),
					new Double(RE[i].getMinimalValue()),
					new Double(RE[i].getMaximalValue()));
			LegendElement legendElement = new LegendElement(name,true,true);
			legendElement.setVisualDescription(RE[i].getVisualDescription());
			legend.addLegendElement(legendElement);
		}
		return RE;
	}

}//SetStyleCommand
