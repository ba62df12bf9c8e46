package com.obbelio.map.om;

import com.obbelio.util.Tools;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base layer holding id, name, visibility, zoom range, legend and properties.
 */
public class AbstractLayer implements LayerInterface{
    /**
     * Identifier for this layer
     */
    protected int layerID;

    /**
     * name for this layer alias layer1
     */
    protected String name;
    
    
    /**
     * Returns whether or not this layer has a zoom range defined.
     * @return <code>true</code/> if a zoom range is defined, <code>false</code> otherwise
     */
    public boolean isZoomLayer() {
    	// A layer counts as zoom-limited only when a range is set and active.
    	return zoomRange != null && zoomRange.isActive();
    }

    /**
     * Get the layer identifier.
     * @return int  identifier for this layer 
     */
    public int getLayerID() {
	return layerID;
    }

    /**
     * Set the layer identifier.
     * @param  i new Layer identifier
     */
    public void setLayerID(int i) {
	layerID = i;
    }

    /**
     * Returns the name of the layer
     *
     * @return new name
     */
    public String getName() {
	return name;
    }

    /**
     * Sets the name of this layer
     * 
     * @param  s new name
     */
    public void setName(String s) {
	name = s;
    }

    /**
     * Layers start visible.
     */
    protected boolean visible = true;
    protected ZoomRange zoomRange;

    /**
     * Return visible.
     * @return boolean.
     */
    public boolean isVisible() {
	return visible;
    }

    /**
     * Set whether the attribute should be visible or not.
     * @param boolean new value for visible.
     */
    public void setVisible(boolean b) {
	visible = b;
    }

    /**
     * Returns Zoom range for the layer.
     *
     * @return ZoomRange not <code>null</code> if this layer must only be visible between a min and a max zoom.
     */
    public ZoomRange getZoomRange() {
	return zoomRange;
    }

    /**
     * Sets the zoom range for the layer.
     *
     * @param zr ZoomRange not <code>null</code> if this layer must only be visible between a min and a max zoom.
     */
    public void setZoomRange(ZoomRange zr) {
	zoomRange = zr;
    }

    /**
     * Returns the displayStatus of the layer
     *
     * @return 'Graphic' if graphic display<br>
     * 'Feature' if attributes in feature window display<br>
     * 'Time' if attributes in streetView time display
     */
    protected String displayStatus = "Graphic";
  
    
    public String getDisplayStatus() {
	return displayStatus;
    }
    public void setDisplayStatus(String s) {
	displayStatus = s;
    }
  
	public void setLayerGroup(LayerGroup layerGroup) {
		this.layerGroup = layerGroup;
	}
	public LayerGroup getLayerGroup() {
		return layerGroup;
	}	
 
    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o) {
    	// Any LayerInterface with the same id is equal, whatever its class.
    	if(o instanceof LayerInterface) {
    		return layerID == ((LayerInterface) o).getLayerID();
    	}
    	
    	return false;
    }
    private LayerGroup layerGroup;
    
   	/**
   	 * Field copy from Object.clone, so the copy shares the layerProperties Vector, legend and
   	 * group.
   	 */
   	public Object clone() throws CloneNotSupportedException {
    	return super.clone();
     }

    protected Context context;
    
    /**
     * Used to hold the list of layer properties 
     */
    protected Vector layerProperties = new Vector();
    
    /**
     * Add a layer property
     *
     * @param  p the property to add
     */
    public void addLayerProperties(Object p) {
	layerProperties.addElement(p);
    }

    /**
     * Retrieve a layer property
     *
     * @param  i index of the property
     */
    public String layerPropertiesAt(int i) {
	// Throws ClassCastException if the property at i was added as a non-String.
	return (String) layerProperties.elementAt(i);
    }

    /**
     * Retrieve the number of layer properties
     *
     */
    public int layerPropertiesCount() {
	return layerProperties.size();
    }
    
    public String getName(Locale l) {
    	return getName();
    }
    
    public Locale getDefaultLocale() {
        Locale locale = null;
        // The preferred locale comes from "locale.preferred" split on underscores; parts not read
        // stay empty strings.
        StringTokenizer st = new StringTokenizer(Tools.getString("locale.preferred"),"_");
        String[] params = {"","",""};
        for(int k=0;k<params.length && st.hasMoreTokens();k++) {
          params[k] = st.nextToken();
        }
        locale = new Locale(params[0],params[1],params[2]);
        return locale;
    }

    /**
    * Holds value of property editable.
    */
   private boolean editable;

   /**
    * Getter for property editable.
    * @return Value of property editable.
    */
   public boolean isEditable() {
       return this.editable;
   }


   /**
    * Setter for property editable.
    * @param editable New value of property editable.
    */
   public void setEditable(boolean editable) {
       this.editable = editable;
   }
 
  

    
    

 
    
    /**
     * This Legend
     *
     */
    protected Legend legend;
    
    /**
     * Returns the legend of this layer
     */
    public Legend getLegend() {
        return legend;
    }  
    
    /**
     * Sets the legend of this layer
     */
    public void setLegend(Legend legend) {
        this.legend = legend;
    }
    
    /**
     *  This Carto Legend Object FrameLegend or null
     */
    protected Object cartoLegendObject;
    
    /**
     * Returns the Carto Legend Object of this layer
     */
    public Object getCartoLegendObject() {
    	return cartoLegendObject;
    }
    
    /**
     * Sets the Carto Legend Object
     */
    public void setCartoLegendObject(Object cartoLegendObject) {
    	this.cartoLegendObject = cartoLegendObject;
    }
    
    /**
     * Layer transparency.
     */
    protected int alpha = -1;
    
    public int getAlpha() {
    	return alpha;
    }
    
    public void setAlpha(int alpha) {
    	this.alpha = alpha;
    }
    
    /**
     * Visible only if this layer is visible and its group, when there is one, reports itself
     * really visible.
     */
    public boolean isReallyVisible() {
       return visible && (this.getLayerGroup() == null || this.getLayerGroup().isReallyVisible());
    }    
}
