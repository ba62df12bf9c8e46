/*
 * Sizes graduated symbols by a data value and builds a three-step legend for them. getSize lazily
 * creates a VarySizeEvaluator from the theme's vary-by setting, max size and at-value, then clamps
 * each result to the range 3 to 48. buildLegend first drops that cached evaluator. It then fills
 * legend slots 4, 5 and 6 from the main visual description at a tenth, half and the full at-value.
 * When an inflection description is set, it mirrors them into slots 3, 2 and 1 with a minus sign.
 * clone copies the symbols, descriptions, legend and zoom range so the copy can be edited on its
 * own.
 */
package com.obbelio.map.om;

import com.obbelio.algo.VarySizeEvaluator;
import com.obbelio.algo.VarySizeEvaluatorFactory;
import com.obbelio.map.tools.display.ToolConfig;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 *	@description
 *		Used to create GraduatedSymbol theme view.
 */
public class GradSymbol extends SymbolTheme {
	static final long serialVersionUID = -3155601038791226974L;
	private Symbol inflectSymbol = null;
	private VisualDescription visualDescription = null;
	private VisualDescription inflectVisualDescription = null;

	private Vector effectsFeatures = new Vector();
	private Vector effectsPoints = new Vector();
	private transient boolean beenSet = false;

	private boolean isVisible = true;

	/**
	 * Not serialized, so a deserialized theme starts with null here and getSize recreates the
	 * evaluator on first use.
	 */
	private transient VarySizeEvaluator evaluator = null;

	public final int FIELD_TYPE_INTEGER = 1;
	public final int FIELD_TYPE_DECIMAL = 2;
	/**
	 * Defaults to decimal; FIELD_TYPE_INTEGER and FIELD_TYPE_DECIMAL are the two values declared
	 * for it.
	 */
	private int fieldType = FIELD_TYPE_DECIMAL;

	public void setInflectSymbol(Symbol symbol) {
		this.inflectSymbol = symbol;

	}
	/**
	 * @param visualDescription The visualDescription to set.
	 */
	public void setVisualDescription(VisualDescription visualDescription) {
		this.visualDescription = visualDescription;
	}
	/**
	 * @param visualDescription The visualDescription to set.
	 */
	public void setInflectVisualDescription(VisualDescription visualDescription) {
		this.inflectVisualDescription = visualDescription;		
	}

	public VisualDescription getInflectVisualDescription() {
		return inflectVisualDescription;		
	}

	public Symbol getInflectSymbol() {
		return inflectSymbol;
	}
	public void buildLegend(Locale locale) throws CloneNotSupportedException {
		// Clearing the cached evaluator makes the getSize calls below use the current max size and
		// at-value rather than those of an earlier build.
		evaluator= null; // force rebuild
		
		NumberFormat nFormat = NumberFormat.getInstance(locale);
		if (legend == null) {
			legend = new Legend();
		}

		// Slots 4 to 6 are used as the legend supplies them and are not created here; slots 1 to 3
		// are created on demand only when an inflection description exists.
		LegendElement[] LE = legend.getLegendElements();

		//
		//	Create/Set the positive elements.
		//
		String values = nFormat.format(getMinLegendValue());
		// Each slot gets its own clone, so resizing its symbol leaves the theme's description
		// untouched; a missing symbol is replaced by a new one so setSize has a target.
		LE[4].setVisualDescription((VisualDescription) visualDescription.clone());
		if (visualDescription.getSymbol() == null) {
			LE[4].getVisualDescription().setSymbol(new Symbol(0,0,0));
		}
		LE[4].getVisualDescription().getSymbol().setSize(getMinLegendSymbolSize());
		LE[4].setName(values); 

		if (inflectVisualDescription != null) {
			if (LE[3] == null) {
				LE[3] = new LegendElement("", null);
			}
			LE[3].setVisualDescription((VisualDescription) inflectVisualDescription.clone());
			if (inflectVisualDescription.getSymbol() == null) {
				LE[3].getVisualDescription().setSymbol(new Symbol(0,0,0));
			}
			LE[3].getVisualDescription().getSymbol().setSize(getMinLegendSymbolSize());
			// Inflection entries reuse the positive label with a leading minus; an at-value of
			// 1000 in an English locale gives "-100", "-500" and "-1,000".
			LE[3].setName("-" + values); 
		}

		values = nFormat.format(getMediumLegendValue());
		LE[5].setVisualDescription((VisualDescription) visualDescription.clone());
		if (visualDescription.getSymbol() == null) {
			LE[5].getVisualDescription().setSymbol(new Symbol(0,0,0));
		}
		LE[5].getVisualDescription().getSymbol().setSize(getMediumLegendSymbolSize());
		LE[5].setName(values); 

		if (inflectVisualDescription != null) {
			if (LE[2] == null) {
				LE[2] = new LegendElement("", null);
			}
			LE[2].setVisualDescription((VisualDescription) inflectVisualDescription.clone());
			if (inflectVisualDescription.getSymbol() == null) {
				LE[2].getVisualDescription().setSymbol(new Symbol(0,0,0));
			}
			LE[2].getVisualDescription().getSymbol().setSize(getMediumLegendSymbolSize());
			LE[2].setName("-" + values); 
		}

		values = nFormat.format(getMaxLegendValue());
		LE[6].setVisualDescription((VisualDescription) visualDescription.clone());
		if (visualDescription.getSymbol() == null) {
			LE[6].getVisualDescription().setSymbol(new Symbol(0,0,0));
		}
		LE[6].getVisualDescription().getSymbol().setSize(getMaxLegendSymbolSize());
		LE[6].setName(values); 

		if (inflectVisualDescription != null) {
			if (LE[1] == null) {
				LE[1] = new LegendElement("", null);
			}
			LE[1].setVisualDescription((VisualDescription) inflectVisualDescription.clone());
			if (inflectVisualDescription.getSymbol() == null) {
				LE[1].getVisualDescription().setSymbol(new Symbol(0,0,0));
			}
			LE[1].getVisualDescription().getSymbol().setSize(getMaxLegendSymbolSize());
			LE[1].setName("-" + values); 
		}
	}

	/**
	 * @return Returns the visualDescription.
	 */
	public VisualDescription getVisualDescription() {
		return visualDescription;
	}

	

	/**
	 * Returns 0 for an input of 0 instead of the negative infinity that Math.log would give.
	 */
	private double log10(double x) {
		if (x == 0) {
			return 0;
		}
		return Math.log(x)/Math.log(10);
	}

	public void printAll() {
	}

	public Object clone() throws CloneNotSupportedException {
	    GradSymbol grad = (GradSymbol) super.clone();

		if (inflectSymbol != null) {
			grad.inflectSymbol = (Symbol) inflectSymbol.clone();
		}

		if (inflectVisualDescription != null) {
			grad.inflectVisualDescription = (VisualDescription) inflectVisualDescription.clone();
		}

		// The legend is cloned without a null check, so a legend must exist before clone is
		// called, for example after buildLegend.
		grad.legend = (Legend)legend.clone();

		if (visualDescription != null) {
			grad.visualDescription = (VisualDescription) visualDescription.clone();
		} else {
			grad.visualDescription = null;
		}

		if (zoomRange != null) {
			grad.zoomRange = (ZoomRange) zoomRange.clone();
		} else {
			grad.zoomRange = null;
		}

	    return grad;
	}
    
	/**
	 * The evaluator is built once and reused until buildLegend clears it. For example, an
	 * evaluator result of 52.4 rounds to 52 and is cut to 48, while 1.4 rounds to 1 and is raised
	 * to 3.
	 */
	public int getSize(double value) {
		if (evaluator == null) {
			VarySizeEvaluatorFactory factory = new VarySizeEvaluatorFactory();
			evaluator = factory.getVarySizeEvaluator(this.getVarySizeBy());
			evaluator.init(getMaxSize(), 0, getAtValue(), 0);
		}

		int size = (int)Math.round(evaluator.convertValue(value));
		if (size > 48) size =48;
		if (size < 3) size = 3;
		return size;
	}

	public int getMaxLegendSymbolSize() {
		return getSize(getMaxLegendValue());
	}

	public int getMediumLegendSymbolSize() {
		return getSize(getMediumLegendValue());
	}

	public int getMinLegendSymbolSize() {
		return getSize(getMinLegendValue());
	}

	/**
	 * The legend steps are the at-value, half of it and a tenth of it; an at-value of 1000 gives
	 * 1000, 500 and 100.
	 */
	private double getMaxLegendValue() {
		return getAtValue();
	}

	private double getMediumLegendValue() {
		return getAtValue()/2;
	}

	private double getMinLegendValue() {
		return getAtValue()/10;
	}

	/**
	 * @return the fieldType
	 */
	public int getFieldType() {
		return fieldType;
	}

	/**
	 * @param fieldType the fieldType to set
	 */
	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

    public String createThemeName(Locale locale, Workspace workspace) {
    	if(locale == null) {
    		locale = this.getDefaultLocale();
    	}
    	// The bundle entry is a MessageFormat pattern, and the column name or its alias fills
    	// argument {0}.
    	ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.loader.LocalString",locale);
    	String prefix = rb.getString("layer.prefix.gradSymbol");
    	// getParent must return a layer here, because its layer ID is read for the alias lookup.
    	LayerInterface parent = this.getParent();
        //Use Alias instead of ColumnName
		String columName = this.getThemeColumn();
        int layerID = parent.getLayerID();
    	String alias = null;
		if (workspace != null){
			alias = ToolConfig.getAlias(columName, layerID, workspace);
		}
		// With no workspace, or an empty alias, the raw column name stays in use.
		if (alias != null && alias.length()>0){		
			columName = alias;
		}
        MessageFormat mf = new MessageFormat(prefix);
        Object testArgs[] = { columName };
        return mf.format(testArgs);
    }
}
