package com.obbelio.map.om;

import java.util.Vector;

/**
 * This class contains properties of a cartographiclegend as described by MapBasic. It is a workspace extension to keep
 * trace of the original data as MapBasic tab file did.
 */
public class CartographicLegend {

    /**
     * The layer window properties (handle, topleft-coordinates or or bottomright-coordinates). There are two formats
     * for this parameter: <UL> <LI> the first one uses the coordinates of the top-left corner and the bottom-right
     * corner of the window; a position specifier [Min] or [Max] can optionally replace the coordinates. <BR>
     * <CODE>Window &lt;int&gt; From [Min|&lt;int&gt;,&lt;int&gt;] To [Max|&lt;int&gt;,&lt;int&gt</CODE>. <LI> the
     * second uses a mapbasic handle on the window object. <BR>
     * <CODE>Window &lt;int&gt;</CODE> </UL> The default value for From is [Min] and the default value for To is
     * [Max]. The unit is given inside the Workspace.
     */
    private String windowPosition;
    /**
     * A keyword that describes the window size (from default to maxsize).
     */
    private String windowSize;
    /**
     * The Title used for the cartographic window. <BR>
     * <CODE>Title &lt;char string&gt;</CODE>
     */
    private String title;
    /**
     * Cartographic window scrollbars is the current flag for the scrollbar. <BR>
     * <CODE>scrollbars</CODE>
     */
    private String scrollbars;
    /**
     * Keyword for frame to be display vertically or horizontally. <BR>
     * <CODE>orientation</CODE>
     */
    private String orientation;
    /**
     * Default title for the frame to be add in the cartographiclegend. <BR>
     * <CODE>defaultFrameTitle</CODE>
     */
    private String defaultFrameTitle;
    /**
     * Default style for the frame to be add in the cartographiclegend. <BR>
     * <CODE>defaultFrameStyle</CODE>
     */
    private String defaultFrameStyle;
    /**
     * Vector of CartographicLegendFrame objects, providing appearance and configuration of the frame.
     */
    private Vector cartographicLegendFrames = new Vector();

    /**
     * The style size of the cartographic legend.
     */
    private String styleSize;

    /**
     * Get the window From and To.
     *
     * @return windowPosition From and To
     */
    public String getWindowPosition() {
        // Kept as the raw clause text; neither window format is parsed or validated here.
        return windowPosition;
    }

    /**
     * Set the window From and To.
     *
     * @param windowPosition From and To
     */
    public void setWindowPosition(String windowPosition) {
        this.windowPosition = windowPosition;
    }

    /**
     * Get the window size.
     *
     * @return windowSize the window size keyword
     */
    public String getWindowSize() {
        return windowSize;
    }

    /**
     * Set the window size.
     *
     * @param windowSize the window size keyword
     */
    public void setWindowSize(String windowSize) {
        this.windowSize = windowSize;
    }

    /**
     * Get the window title.
     *
     * @return windowTitle default title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the window title.
     *
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the cartographiclegend orientation.
     *
     * @return cartographiclegend orientation.
     */
    public String getOrientation() {
        // Stored as the raw keyword; no check that it names a vertical or horizontal layout.
        return orientation;
    }

    /**
     * Sets the cartographiclegend orientation.
     *
     * @param orientation cartographiclegend orientation.
     * @uml.property name="orientation"
     */
    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    /**
     * Get the default cartographiclegend frame title.
     *
     * @return defaultFrameTitle the default cartographiclegend frame title.
     */
    public String getDefaultFrameTitle() {
        return defaultFrameTitle;
    }

    /**
     * Set the default cartographiclegend frame title.
     *
     * @param defaultFrameTitle
     */
    public void setDefaultFrameTitle(String defaultFrameTitle) {
        this.defaultFrameTitle = defaultFrameTitle;
    }

    /**
     * Get the default cartographiclegend frame style.
     *
     * @return defaultFrameStyle the default cartographiclegend frame style.
     */
    public String getDefaultFrameStyle() {
        return defaultFrameStyle;
    }

    /**
     * Set the default cartographiclegend frame style.
     *
     * @param defaultFrameStyle
     */
    public void setDefaultFrameStyle(String defaultFrameStyle) {
        this.defaultFrameStyle = defaultFrameStyle;
    }

    /**
     * Add a cartographiclegend frame to the current cartographic legend info.
     *
     * @param cartoLegendFrame
     */
    public void add(CartographicLegendFrame cartoLegendFrame) {
        // Frames keep insertion order, which is the order get(index) and getCartographicFrameByID
        // see. The Vector accepts duplicates and null.
        this.cartographicLegendFrames.addElement(cartoLegendFrame);
    }

    /**
     * Remove a frame from the cartographic legend.
     *
     * @param cartoLegendFrame The frame to remove from the CartographicLegend.
     */
    public void remove(CartographicLegendFrame cartoLegendFrame) {
        // Removes only the first frame equal to the argument; a frame that is not present is
        // ignored without error.
        cartographicLegendFrames.removeElement(cartoLegendFrame);

    }

    /**
     * Get the selected CartographicLegendFrame.
     *
     * @param index the wanted frame
     *
     * @return the requested CartoLegendFrame.
     */
    public CartographicLegendFrame get(int index) {
        // The index must be in 0..size()-1; otherwise Vector throws
        // ArrayIndexOutOfBoundsException.
        return (CartographicLegendFrame) cartographicLegendFrames.elementAt(index);
    }

    /**
     *
     * Get the selected CartographicLegendFrame.
     *
     * @param layerID
     *
     * @return the requested CartoLegendFrame or null.
     */
    public CartographicLegendFrame getCartographicFrameByID(int layerID) {
        CartographicLegendFrame cartoFrame = null;
        // Linear search that returns the first frame whose layer ID matches; later frames with the
        // same ID are never reached.
        for (int i = 0; i < cartographicLegendFrames.size(); i++) {
            cartoFrame = (CartographicLegendFrame) cartographicLegendFrames.elementAt(i);
            // Layer IDs are held as strings and parsed on each comparison. A null or non-numeric
            // ID throws NumberFormatException and ends the search, even if a later frame would
            // match.
            if (layerID == cartoFrame.getLayerID()) {
                return cartoFrame;
            }
        }
        // No frame matched, which is also the result for an empty legend.
        return null;
    }

    /**
     * gets the size of the CartographicLegend.
     *
     * @return size of the legend.
     */
    public int size() {
        // Counts frames only; the window, title and default frame settings do not add to it.
        return cartographicLegendFrames.size();
    }

    /**
     * @return Returns the scrollbars.
     */
    public String getScrollbars() {
        return scrollbars;
    }

    /**
     * @param scrollbars The scrollbars to set.
     */
    public void setScrollbars(String scrollbars) {
        this.scrollbars = scrollbars;
    }

    /**
     * @return Returns the styleSize.
     */
    public String getStyleSize() {
        return styleSize;
    }

    /**
     * @param styleSize The styleSize to set.
     */
    public void setStyleSize(String styleSize) {
        this.styleSize = styleSize;
    }
}
