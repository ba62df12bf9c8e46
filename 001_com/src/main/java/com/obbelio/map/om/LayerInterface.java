package com.obbelio.map.om;

import java.util.Locale;

/**
 * A layer in a LayerGroup's items, beside child groups. getLayerGroup returns the group set with
 * setLayerGroup, which LayerGroupRaw.toLayerGroup calls for each layer it places. isReallyVisible
 * is meant to match LayerGroup.isReallyVisible, where any hidden ancestor hides the item.
 */
public interface LayerInterface extends MapItemInterface {

    /**
     * Accessor that determinate if current layer is used for zoom purpose.
     * If it is the case, all other layers can't be displayed in current mapcontext.
     * @return true or false
     */
    public boolean isZoomLayer();

    public ZoomRange getZoomRange();

    public void setZoomRange(ZoomRange aRange);


    /**
     * Get layer DisplayStatus.
     * @return layer display status
     */
    public String getDisplayStatus();

    public void setDisplayStatus(String displayStatus);



    /**
     * Some layerproperties description.
     */
    public int layerPropertiesCount();

    public String layerPropertiesAt(int idx);

    public void addLayerProperties(Object aLayerProperties);


    /**
     * Some display informations about layer.
     */
    public String getName(Locale locale);


    /**
     * This boolean indicate to renderer that if must allow vertex editing 
     * on this layer.
     */
    public boolean isEditable();
    public void setEditable(boolean editable);



    /**
     * Legend used for this layer.
     */
    public Legend getLegend();

    public void setLegend(Legend legend);

    /**
     * Hold a reference to the legend for CartoInteractive client.
     */
    public Object getCartoLegendObject();

    public void setCartoLegendObject(Object anObject);


    public int getAlpha();
    public void setAlpha(int value);

    /**
     * Allow to find a layer group through layer
     */
    public void setLayerGroup(LayerGroup aLayerGroup);

    /**
     * Locate parent layer group
     */
    public LayerGroup getLayerGroup();

    /**
     * This method return true if this layer must be displayed or not.
     * Tricky because it also return false if in hierarchy one parent
     * is not displayed.
     */
    public boolean isReallyVisible();
}
