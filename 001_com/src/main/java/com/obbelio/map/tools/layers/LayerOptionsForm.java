package com.obbelio.map.tools.layers;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * This Form serves to the Struts controller as a container for the
 * data submitted by the user in the Layer Options dialog.
 * 
 */
public class LayerOptionsForm extends ActionForm {
	
	/**
	 * Zoom and transparency values stay strings here and are parsed only in validate.
	 */
	private String remotePage;
	private String targetPage;
	private boolean styleOverride;
	private boolean displayZoomLayering;
	private String displayZoomMin;
	private String displayZoomMax;
	private String labelWith;
	private boolean labelZoomLayering;
	private String labelZoomMin;
	private String labelZoomMax;
	private String labelBehavior;
	private String transparency;
	private String labelTransparency;
	
	/* (non-Javadoc)
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// The request must carry remotePage. Checkboxes of the submitted page are cleared first
		// because an unchecked HTML checkbox sends no parameter, so without this a cleared box
		// would keep true.
		if (request.getParameter("remotePage").equalsIgnoreCase("DisplayOptions")) {
			styleOverride = Boolean.FALSE.booleanValue();
			displayZoomLayering = Boolean.FALSE.booleanValue();
			// The display page posts the label options pending for its own layer alone: those of another layer are dropped.
			labelWith = labelBehavior = labelZoomMin = labelZoomMax = labelTransparency = null;
			labelZoomLayering = Boolean.FALSE.booleanValue();
		} else if (request.getParameter("remotePage").equalsIgnoreCase("LabelOptions")) {
			labelZoomLayering = Boolean.FALSE.booleanValue();
		} 
	}

	/* (non-Javadoc)
	 * @see org.apache.struts.action.ActionForm#validate(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		// Only the fields of the submitted page are checked, and only when its zoom layering is
		// on.
		if (request.getParameter("remotePage").equalsIgnoreCase("DisplayOptions")) {
			if (displayZoomLayering) {
				// An empty value also fails to parse below, so "" reports both the empty and the
				// numerical error.
				if (displayZoomMin.length() < 1 || displayZoomMax.length() < 1)
					errors.add("displayEmpty", new ActionMessage("error.com.obbelio.map.layers.updateLayerOptionsAction.empty"));
				try {
					double zoomMin = Double.valueOf(displayZoomMin).doubleValue();
					double zoomMax = Double.valueOf(displayZoomMax).doubleValue();
					// Negative values are routed to the numerical error; zero is accepted.
					if ( zoomMin < 0 || zoomMax < 0) {
						throw new Exception();						
					}
				} catch (Exception e) {
					errors.add("displayNumerical", new ActionMessage("error.com.obbelio.map.layers.updateLayerOptionsAction.numerical"));
				}
			}		
		} else if (request.getParameter("remotePage").equalsIgnoreCase("LabelOptions")) {
			// Label zoom values follow the same rules as the display ones.
			if (labelZoomLayering) {
				if (labelZoomMin.length() < 1 || labelZoomMax.length() < 1)
					errors.add("labelEmpty", new ActionMessage("error.com.obbelio.map.layers.updateLayerOptionsAction.empty"));
				try {
					double zoomMin = Double.valueOf(labelZoomMin).doubleValue();
					double zoomMax = Double.valueOf(labelZoomMax).doubleValue();
					if ( zoomMin < 0 || zoomMax < 0) {
						throw new Exception();						
					}
				} catch (Exception e) {
					errors.add("labelNumerical", new ActionMessage("error.com.obbelio.map.layers.updateLayerOptionsAction.numerical"));
				}
			}		
		}
		return errors;
	}

	/**
	 * @return Returns the styleOverride.
	 */
	public boolean getStyleOverride() {
		return styleOverride;
	}
	/**
	 * @param styleOverride The styleOverride to set.
	 */
	public void setStyleOverride(boolean styleOverride) {
		this.styleOverride = styleOverride;
	}
	/**
	 * @return Returns the displayZoomLayering.
	 */
	public boolean getDisplayZoomLayering() {
		return displayZoomLayering;
	}
	/**
	 * @param displayZoomLayering The displayZoomLayering to set.
	 */
	public void setDisplayZoomLayering(boolean displayZoomLayering) {
		this.displayZoomLayering = displayZoomLayering;
	}
	/**
	 * @return Returns the displayZoomMin.
	 */
	public String getDisplayZoomMin() {
		return displayZoomMin;
	}
	/**
	 * @param displayZoomMin The displayZoomMin to set.
	 */
	public void setDisplayZoomMin(String displayZoomMin) {
		this.displayZoomMin = displayZoomMin;
	}
	/**
	 * @return Returns the displayZoomMax.
	 */
	public String getDisplayZoomMax() {
		return displayZoomMax;
	}
	/**
	 * @param displayZoomMax The displayZoomMax to set.
	 */
	public void setDisplayZoomMax(String displayZoomMax) {
		this.displayZoomMax = displayZoomMax;
	}
	/**
	 * @return Returns the labelWith.
	 */
	public String getLabelWith() {
		return labelWith;
	}
	/**
	 * @param labelWith The labelWith to set.
	 */
	public void setLabelWith(String labelWith) {
		this.labelWith = labelWith;
	}
	/**
	 * @return Returns the labelZoomLayering.
	 */
	public boolean getLabelZoomLayering() {
		return labelZoomLayering;
	}
	/**
	 * @param labelZoomLayering The labelZoomLayering to set.
	 */
	public void setLabelZoomLayering(boolean labelZoomLayering) {
		this.labelZoomLayering = labelZoomLayering;
	}
	/**
	 * @return Returns the labelZoomMin.
	 */
	public String getLabelZoomMin() {
		return labelZoomMin;
	}
	/**
	 * @param labelZoomMin The labelZoomMin to set.
	 */
	public void setLabelZoomMin(String labelZoomMin) {
		this.labelZoomMin = labelZoomMin;
	}
	/**
	 * @return Returns the labelZoomMax.
	 */
	public String getLabelZoomMax() {
		return labelZoomMax;
	}
	/**
	 * @param labelZoomMax The labelZoomMax to set.
	 */
	public void setLabelZoomMax(String labelZoomMax) {
		this.labelZoomMax = labelZoomMax;
	}
	/**
	 * @return Returns the labelBehavior.
	 */
	public String getLabelBehavior() {
		return labelBehavior;
	}
	/**
	 * @param labelBehavior The labelBehavior to set.
	 */
	public void setLabelBehavior(String labelBehavior) {
		this.labelBehavior = labelBehavior;
	}
	/**
	 * @return Returns the transparency.
	 */
	public String getTransparency() {
		return transparency;
	}
	/**
	 * @param transparency The transparency to set.
	 */
	public void setTransparency(String transparency) {
		this.transparency = transparency;
	}
	
	public String getLabelTransparency() {
		return labelTransparency;
	}
	public void setLabelTransparency(String labelTransparency) {
		this.labelTransparency = labelTransparency;
	}
	

}
