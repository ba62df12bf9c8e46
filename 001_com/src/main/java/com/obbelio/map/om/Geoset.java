/*
 * Keeps a map's layers in draw order in the flat vector layers, and a second list,
 * layersAndGroups, that mixes ungrouped layers with LayerGroup trees. getLayersAndGroups(true)
 * rebuilds that list from the flat order, and most reordering or inserting methods call it
 * afterwards; add, remove, insertNewLayer and addNewLayer(layer, false) leave it stale. Layer ids
 * and group layer ids both come from the counter nLayer. The acceptGroupVisitor overloads walk
 * layersAndGroups and hand groups to LayerGroup.accept, which the group searches, id assignment
 * and flattening build on. The remaining fields are display settings with plain accessors.
 */
package com.obbelio.map.om;

import com.obbelio.map.om.LayerGroup.GroupVisitor;
import com.obbelio.map.om.LayerGroup.GroupVisitorContextWrapper;
import com.obbelio.map.om.support.CounterContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Geoset implements Serializable, Cloneable {

	private static final Log log = LogFactory.getLog(Geoset.class);

	/**
	 * Next id to hand out, starting at 1; every method that issues an id here increments it and
	 * never decrements it, so ids are not reused within one instance.
	 */
	private int nLayer = 1;

	private String name;

	private String coordSys;

	private KPoint2DFloat center;

	/**
	 * Transient, so after deserialization this and upperRight are null.
	 */
	private transient Object lowerLeft;

	private transient Object upperRight;

	private double beginningX;

	private double beginningY;

	private Zoom zoom;

	/**
	 *<code>layers</code> flat list of the layers of the geoset
	 */
	private Vector layers = new Vector();

	/**
	 * <code>layersAndGroups</code> hybrid structure containing simple layers
	 * and layer groups
	 */
	private List layersAndGroups = new ArrayList();

	/**
	 * Set by flatAsOneLevelLayerGroup to record whether nested groups were found during
	 * flattening.
	 */
	private boolean groupsFlatten = false;

	private boolean autoLayer;

	static final long serialVersionUID = -8011739669239277912L;

	private String displayDistanceUnit = "km";

	private String displayAreaUnit;

	private String displayXYUnit = "degree";

	private String preserveScale;

	private String displayScale;

	private String distanceType;

	public Geoset(String name) {
		super();
		this.name = name;
	}

	/** Add a new LayerInterface to the geoset */
	public void addNewLayer(LayerInterface layer) {
		addNewLayer(layer, true);
	}

	/**
	 * Appends the layer, gives it the next id, then rebuilds layersAndGroups; passing false leaves
	 * layersAndGroups out of date until a later getLayersAndGroups(true).
	 */
	public void addNewLayer(LayerInterface layer, boolean synchronizeGroups) {
		layers.addElement(layer);
		layer.setLayerID(nLayer);
		nLayer++;
		if (synchronizeGroups) {
			getLayersAndGroups(true);
		}

	}

	/** Add a layer without assigning an id */
	public void add(LayerInterface layer) {
		layers.addElement(layer);
	}

	/** Remove a layer */
	public void remove(LayerInterface layer) {
		if (layer != null) {
			layers.removeElement(layer);
		}
	}

	public KPoint2DFloat getCenter() {
		return center;
	}

	public String getCoordSys() {
		return coordSys;
	}

	public Zoom getZoom() {
		return zoom;
	}

	public boolean getautoLayer() {
		return autoLayer;
	}

	public Object getlowerLeft() {
		return lowerLeft;
	}

	public Object getupperRight() {
		return upperRight;
	}

	/**
	 * Walks the flat list in order and keeps only non-null legends of ThemeLayer entries; an
	 * exception on one layer is logged and that layer is skipped.
	 */
	public Vector getLegends() {
		LayerInterface layer;
		Legend legend;
		Vector legends = new Vector();
		for (int i = 0; i < layers.size(); i++) {
			try {
				layer = (LayerInterface) layers.elementAt(i);
				if (layer instanceof ThemeLayer) {
					legend = ((ThemeLayer) layer).getLegend();
					if (legend != null)
						legends.addElement(legend);
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
		return (legends);
	}

	// return the layer at position index. XXX makes no check of boundaries
	public LayerInterface layerAt(int index) {
		return (LayerInterface) layers.elementAt(index);
	} // layerAt

	/**
	 * Returns the first layer in list order whose name matches ignoring case; unnamed layers are
	 * skipped, and a null argument matches nothing.
	 */
	public LayerInterface findLayerByName(String name) {
		LayerInterface layerI = null;
		for (int i = 0; i < layers.size(); i++) {
			layerI = (LayerInterface) layers.elementAt(i);
			if (layerI.getName() != null)
				if (layerI.getName().equalsIgnoreCase(name))
					return (layerI);
		}
		// layer not found
		return null;
	}

	public int getIndex(LayerInterface layer) {
		return layers.indexOf(layer);
	}

	/**
	 * The new layer takes the old layer's id and slot: for [A,B,C] and old B, index is 1,
	 * inserting gives [A,X,B,C], and removing index 2 leaves [A,X,C]. If oldLayer is absent,
	 * indexOf gives -1 and the insert throws.
	 */
	public void replace(LayerInterface newLayer, LayerInterface oldLayer) {
		newLayer.setLayerID(oldLayer.getLayerID());
		int index = layers.indexOf(oldLayer);
		layers.insertElementAt(newLayer, index);
		layers.removeElementAt(index + 1);
		getLayersAndGroups(true);
	}

	public void insertLayerAt(LayerInterface layer, int index) {
		layers.insertElementAt(layer, index);
		layer.setLayerID(nLayer);
		nLayer++;
		getLayersAndGroups(true);
	}

	/**
	 * Swaps the layer with its predecessor: for a layer at index 2, the element at 1 is removed
	 * and reinserted at 2, leaving the layer at 1. An absent layer gives index -1, and
	 * elementAt(-2) throws.
	 */
	public void moveLayerUp(LayerInterface layer) throws Exception {
		int index = layers.indexOf(layer);
		if (index == 0)
			throw new Exception("Can't move that layer up");
		LayerInterface tempLayer = (LayerInterface) layers.elementAt(index - 1);
		layers.removeElementAt(index - 1);
		layers.insertElementAt(tempLayer, index);
		getLayersAndGroups(true);
	}

	/**
	 * Moves the successor in front of the layer, so the layer ends one position further down; the
	 * last layer cannot move.
	 */
	public void moveLayerDown(LayerInterface layer) throws Exception {
		int index = layers.indexOf(layer);
		if (index == (layers.size() - 1))
			throw new Exception("Can't move that layer down");
		LayerInterface tempLayer = (LayerInterface) layers.elementAt(index + 1);
		layers.removeElementAt(index + 1);
		layers.insertElementAt(tempLayer, index);
		getLayersAndGroups(true);
	}

	/**
	 * The index is taken after removal, so any newPosition past the new end appends: with 4
	 * layers, move(0, 10) leaves 3 and 10 > 2 appends.
	 */
	public void move(int oldPosition, int newPosition) throws Exception {
		LayerInterface layerI = (LayerInterface) layers.elementAt(oldPosition);
		layers.removeElementAt(oldPosition);
		if (newPosition > layers.size() - 1)
			layers.addElement(layerI);
		else
			layers.insertElementAt(layerI, newPosition);
		getLayersAndGroups(true);
	}

	/**
	 * Count the theme layers placed directly before the given table layer
	 */
	public int getThematicsNumber(TableLayer tableLayer) {
		// For [ThemeA, ThemeB, Table] and Table the loop counts indexes 1 and 0 and returns 2; a
		// table layer not in the list starts at -2 and returns 0.
		int n = 0;
		for (int i = getIndex(tableLayer) - 1; i >= 0
				&& layerAt(i) instanceof ThemeLayer; i--) {
			n++;
		}
		return n;
	}

	/**
	 * Any unparsable id, including null, returns null instead of throwing.
	 */
	public LayerInterface findLayerByID(String layerID) {
		int id = 0;
		try {
			id = Integer.parseInt(layerID);
		} catch (Exception ex) {
			return null;
		}

		return findLayerByID(id);
	}

	/**
	 * Linear scan returning the first layer with that id.
	 */
	public LayerInterface findLayerByID(int id) {
		Enumeration e = layers.elements();
		while (e.hasMoreElements()) {
			LayerInterface layer = (LayerInterface) e.nextElement();
			if (layer.getLayerID() == id)
				return layer;
		}
		// layer not found
		return null;
	}

	/**
	 * An unparsable id returns null.
	 */
	public LayerGroup findLayerGroupByID(String layerID) throws Exception {
		int id = 0;
		try {
			id = Integer.parseInt(layerID);
		} catch (Exception ex) {
			return null;
		}

		return findLayerGroupByID(id);
	}

	// todo: to optimize
	public LayerGroup findLayerGroupByID(int layerID) throws Exception {
		// Uses the current layersAndGroups without rebuilding it, so groups added since the last
		// rebuild are not seen.
		List groups = getAllGroups();
		for (Iterator iter = groups.iterator(); iter.hasNext();) {
			LayerGroup layerGroup = (LayerGroup) iter.next();
			if (layerGroup.getLayerID() == layerID) {
				return layerGroup;
			}
		}
		return null;
	}

	/**
	 * Groups are searched first, so a group and a layer sharing an id resolve to the group; both
	 * kinds of id come from nLayer.
	 */
	public MapItemInterface findMapItemByID(String layerID) throws Exception {
		MapItemInterface mapItemInterface;
		mapItemInterface = findLayerGroupByID(layerID);

		if (mapItemInterface == null) {
			mapItemInterface = findLayerByID(layerID);
		}
		return mapItemInterface;
	}

	public void setCenter(float x, float y) {
		center = new KPoint2DFloat(x, y);
	}

	public void setCoordSys(String coordSys) {
		this.coordSys = coordSys;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setZoom(Zoom zoom) {
		this.zoom = zoom;
	}

	// add a theme layer in front of its parent layer
	public int addNewThemeToTable(String parentLayerID, ThemeLayer theme) {
		// Returns the index the theme was inserted at. If the parent is not in the list, index
		// stays -1 and the insert throws; if the parent is at 0, the theme goes to position 0.
		int index, j;
		LayerInterface parentLayer = findLayerByID(parentLayerID);
		// find the layer whose id is parentLayerID
		index = -1; // not found
		LayerInterface layerI = null;
		for (int k = 0; k < layers.size(); k++) {
			layerI = (LayerInterface) layers.elementAt(k);
			if (layerI == parentLayer) {
				index = k;
				break;
			}
		} // for
		// A SymbolTheme is placed right after the nearest TableLayer above the parent, ahead of
		// other themes of the same table.
		if (theme instanceof SymbolTheme) {
			// symbol layers first
			if (index > 0) {
				index = index - 1;
				// try to find the previous table layer
				for (j = index; j >= 0; j--) {
					layerI = (LayerInterface) layers.elementAt(j);
					if (layerI instanceof TableLayer) {
						index = j + 1;
						break;
					} // if
				} // for
			} // if
		}
		else {
			// Other themes stop at a SymbolTheme or a TableLayer, so they land after the parent's
			// symbol themes. For [Table1, ThemeA, Table2] with parent Table2, the scan starts at
			// 1, passes ThemeA, stops at Table1, and inserts at 1. If nothing matches, the theme
			// is inserted one slot above the parent.
			if (index > 0) {
				// parent = tableLayer
				index = index - 1; // go up 1 position
				for (j = index; j >= 0; j--) {
					layerI = (LayerInterface) layers.elementAt(j);
					if (layerI instanceof SymbolTheme
							|| layerI instanceof TableLayer) {
						index = j + 1; // j+1 bcos we go down
						break;
					} // if
				} // for
			} // if
		}
		layers.insertElementAt(theme, index);
		theme.setParent(parentLayer);
		theme.setLayerID(nLayer);
		nLayer++;
		getLayersAndGroups(true);
		return (index);
	} // addNewThemeToTable

	public int size() {
		return (layers.size());
	}

	/**
	 * this method returns the id of the layer that the “childLayer” can be
	 * added to.
	 */
	public int getParentLayerID(LayerInterface childLayer) {
		int childLayerID = childLayer.getLayerID();
		if (!(childLayer instanceof ThemeLayer))
			return childLayerID;
		int parentID = 0;
		LayerInterface layer;
		for (int i = 0; i < size(); i++) {
			layer = layerAt(i);
			parentID = layer.getLayerID();
			if (childLayerID == parentID) {
				// look for the first layer after it that is not a theme
				while (layer instanceof ThemeLayer) {
					layer = layerAt(++i);
				}
				return layer.getLayerID();
			}
		}// for
		return (parentID);
	} // getParentLayerID

	// insert the layer at position 0
	public void insertNewLayer(LayerInterface layerI) {
		layers.insertElementAt(layerI, 0);
		layerI.setLayerID(nLayer);
		nLayer++;
	} // insertNewLayer

	public String getDisplayDistanceUnit() {
		return (displayDistanceUnit);
	}

	public void setDisplayDistanceUnit(String string) {
		displayDistanceUnit = string;
	}

	public String getDisplayAreaUnit() {
		return displayAreaUnit;
	}

	public void setDisplayAreaUnit(String string) {
		displayAreaUnit = string;
	}

	public String getDisplayXYUnit() {
		return displayXYUnit;
	}

	public void setDisplayXYUnit(String string) {
		displayXYUnit = string;
	}

	/**
	 * @return the preserveScale
	 */
	public String getPreserveScale() {
		return preserveScale;
	}

	/**
	 * @param preserveScal
	 *            the preserveScale to set
	 */
	public void setPreserveScale(String preserveScal) {
		this.preserveScale = preserveScal;
	}

	public String getDisplayScale() {
		return displayScale;
	}

	public void setDisplayScale(String displayScal) {
		this.displayScale = displayScal;
	}

	public String getDistanceType() {
		return distanceType;
	}

	public void setDistanceType(String distanceType) {
		this.distanceType = distanceType;
	}

	/**
	 * The zoom, the center and every layer are copied, and layersAndGroups gets its own list
	 * holding the original's entries. zoom and center must be non-null here.
	 */
	public Object clone() throws CloneNotSupportedException {
		Geoset geoset = (Geoset) super.clone();
		geoset.zoom = (Zoom) zoom.clone();
		// We also need to deep clone the KPoint2DFloat
		geoset.center = (KPoint2DFloat) center.clone();

		// Use new Vector implemetation for layers
		Vector _vecClone = new Vector(this.size());
		for (int i = 0; i < this.size(); i++)
			_vecClone.add(this.layerAt(i).clone());

		geoset.layers = _vecClone;
		// The copied list still points at this instance's layers and groups, not the cloned
		// layers, until the clone calls getLayersAndGroups(true).
		geoset.layersAndGroups = new ArrayList(this.layersAndGroups);

		return geoset;
	}

	public List getLayersAndGroups() {
		return getLayersAndGroups(false);
	}

	/**
	 * With false, returns the live field rather than a copy. With true, a first pass asks the
	 * wrapper's iterator to drop each visited layer that carries a group; the list is then cleared
	 * and rebuilt from the flat order. Checked exceptions come back wrapped in RuntimeException.
	 */
	public List getLayersAndGroups(boolean synchronize) {
		if (!synchronize) {
			return layersAndGroups;
		}
		try {
			acceptGroupVisitor(new GroupVisitorContextWrapper(null),
					new GroupVisitor() {

						public void visit(Object context, LayerGroup layerGroup) throws Exception {
						}

						public void visit(Object context, LayerInterface layerInterface) throws Exception {
							if (layerInterface.getLayerGroup() != null) {
								GroupVisitorContextWrapper wrapper = (GroupVisitorContextWrapper) context;
								wrapper.getIterator().remove();
							}
						}
					});
			layersAndGroups.clear();

			for (int i = 0; i < layers.size(); i++) {
				rebuild((MapItemInterface) layers.get(i), layersAndGroups);
			}
			return layersAndGroups;
		} catch (Exception ex) {
			throw new RuntimeException(
					"exception when returning layersAndGroups struct", ex);
		}
	}

	/**
	 * Ungrouped non-theme layers are appended once. A grouped item first rebuilds its group,
	 * placing the group or its ancestors in the list, then joins the group's items if missing. For
	 * [L1 in G, L2, L3 in G] the result is [G, L2], with G holding L1 and L3. An ungrouped theme
	 * needs a non-null parent. It is appended directly if that parent is ungrouped; otherwise it
	 * is moved into the parent's group.
	 */
	private void rebuild(MapItemInterface mapItemInterface, List list) {
		if (mapItemInterface.getLayerGroup() == null) {
			if (mapItemInterface instanceof ThemeLayer) {
				if (((ThemeLayer) mapItemInterface).getParent().getLayerGroup() == null) {
					list.add(mapItemInterface);
				} else {
					rebuild(((ThemeLayer) mapItemInterface).getParent()
							.getLayerGroup(), list);
					if (!((ThemeLayer) mapItemInterface).getParent()
							.getLayerGroup().getItems().contains(
									mapItemInterface)) {
						((ThemeLayer) mapItemInterface).getParent()
								.getLayerGroup().addItem(mapItemInterface);
						((ThemeLayer) mapItemInterface).setLayerGroup(((ThemeLayer) mapItemInterface)
								.getParent().getLayerGroup());
					}
				}
			} else {
				if (!list.contains(mapItemInterface)) {
					list.add(mapItemInterface);
				}
			}
		} else {
			rebuild(mapItemInterface.getLayerGroup(), list);
			if (!mapItemInterface.getLayerGroup().getItems().contains(
					mapItemInterface)) {
				mapItemInterface.getLayerGroup().addItem(mapItemInterface);
			}
		}
	}

	/**
	 * Carries the flag that flatAsOneLevelLayerGroup sets when it visits a group that is not its
	 * own root.
	 */
	public static class IsOneLevelLayerGroupContext {
		private boolean isMultiLevelLayerGroup = false;
		private int counter = 1;

		public boolean isIsMultiLevelLayerGroup() {
			return isMultiLevelLayerGroup;
		}

		public void setIsMultiLevelLayerGroup(boolean isMultiLevelLayerGroup) {
			this.isMultiLevelLayerGroup = isMultiLevelLayerGroup;
		}

		public int getCounter() {
			return counter;
		}

		public void nextCounter() {
			counter++;
		}
	}

	/**
	 * Rebuilds layersAndGroups from its current contents, without resynchronizing first. Each root
	 * group is replaced by a copy with emptied items. Nested groups are dropped and only set the
	 * flag. Every grouped layer is moved into the copy of its root group and pointed at it. The
	 * lookup buffer.indexOf(root) needs the copy to be equal to its root and visited before its
	 * layers; otherwise idx is -1 and get throws.
	 */
	public void flatAsOneLevelLayerGroup() throws Exception {

		final List buffer = new ArrayList();

		final IsOneLevelLayerGroupContext isOneLevelLayerGroupContext = new IsOneLevelLayerGroupContext();//support only one level of hierarchy
		acceptGroupVisitor(layersAndGroups,
				new GroupVisitorContextWrapper(isOneLevelLayerGroupContext),
				new GroupVisitor() {
					public void visit(Object context, LayerGroup layerGroup) throws Exception {
						if (!layerGroup.getRoot().equals(layerGroup)) {
							GroupVisitorContextWrapper contextWrapper = (GroupVisitorContextWrapper) context;
							IsOneLevelLayerGroupContext isOneLevelLayerGroupContext =
								(IsOneLevelLayerGroupContext) contextWrapper.getContext();
							isOneLevelLayerGroupContext.setIsMultiLevelLayerGroup(true);
						} else {
							LayerGroup clone = new LayerGroup(layerGroup);
							clone.getItems().clear();
							buffer.add(clone);
						}
					}

					public void visit(Object context, LayerInterface layerInterface) throws Exception {
						if (layerInterface.getLayerGroup() != null) {
							int idx = buffer.indexOf(layerInterface
									.getLayerGroup().getRoot());
							LayerGroup layerGroup = (LayerGroup) buffer
									.get(idx);
							layerGroup.addItem(layerInterface);
							layerInterface.setLayerGroup(layerGroup);
						} else {
							buffer.add(layerInterface);
						}
					}
				}, true);

		layersAndGroups.clear();
		layersAndGroups.addAll(buffer);

		groupsFlatten = isOneLevelLayerGroupContext.isMultiLevelLayerGroup;
	}

	/**
	 * Each group gets a fresh layer id from nLayer and a sequential id from CounterContext, read
	 * after next(). Each grouped layer widens its group's minIdx and maxIdx to cover its flat
	 * index. Existing bounds are never reset here, so they can only widen; isLayerContinuity
	 * relies on them.
	 */
	public void setGroupLayerIds() throws Exception {
		acceptGroupVisitor(layersAndGroups, new CounterContext(),
				new GroupVisitor() {
					public void visit(Object context, LayerGroup layerGroup) throws Exception {
						int layerId = newLayerId();
						CounterContext counterContext = (CounterContext) context;
						counterContext.next();
						layerGroup.setLayerID(layerId);
						layerGroup
								.setId(counterContext
										.getCounter());
					}

					public void visit(Object context, LayerInterface layerInterface) throws Exception {
						int idx = layers.indexOf(layerInterface);
						if (layerInterface.getLayerGroup() != null) {
							if (idx < layerInterface.getLayerGroup().getMinIdx()) {
								layerInterface.getLayerGroup().setMinIdx(idx);
							}
							if (idx > layerInterface.getLayerGroup().getMaxIdx()) {
								layerInterface.getLayerGroup().setMaxIdx(idx);
							}
						}
					}
				}, true);
	}

	/**
	 * Stores the caller's list itself, so later clear and addAll calls change that list.
	 */
	public void setLayersAndGroups(List layerGroups) {
		this.layersAndGroups = layerGroups;
	}

	/**
	 * getLayersAndGroups() without synchronizing returns the field itself, so this walks the
	 * current structure top-down without rebuilding it.
	 */
	public void acceptGroupVisitor(Object context, GroupVisitor groupVisitor)
			throws Exception {
		layersAndGroups = getLayersAndGroups();
		acceptGroupVisitor(context, groupVisitor, true);
	}

	public void acceptGroupVisitor(Object context, GroupVisitor groupVisitor,
			boolean down) throws Exception {
		layersAndGroups = getLayersAndGroups();
		acceptGroupVisitor(layersAndGroups, context, groupVisitor, down);
	}

	/**
	 * Checks the wrapper's stop flag before each entry. Layers are visited directly, and every
	 * other entry is cast to LayerGroup and told to accept the visitor in the given direction. The
	 * iterator is local, so visitors cannot remove top-level entries through it.
	 */
	public void acceptGroupVisitor(List layersAndGroups, Object context,
			GroupVisitor groupVisitor, boolean down) throws Exception {
		for (Iterator iterator = layersAndGroups.iterator(); iterator.hasNext();) {
			if (context instanceof GroupVisitorContextWrapper
					&& ((GroupVisitorContextWrapper) context).isStopAllVisits()) {
				return;
			}
			Object layerObject = iterator.next();
			if (layerObject instanceof LayerInterface) {
				LayerInterface layerInterface = (LayerInterface) layerObject;
				groupVisitor.visit(context, layerInterface);
			} else {
				LayerGroup layerGroup = (LayerGroup) layerObject;
				layerGroup.accept(context, groupVisitor, down);
			}
		}
	}

	public List<LayerGroup> getAllGroups() {
		return getAllGroups(false);
	}

	/**
	 * Collects groups in visit order with a null context; true rebuilds layersAndGroups first, and
	 * checked exceptions are wrapped.
	 */
	public List<LayerGroup> getAllGroups(boolean synchronize) {
		try {
			final List<LayerGroup> result = new ArrayList<LayerGroup>();
			if (synchronize) {
				this.getLayersAndGroups(true);
			}
			acceptGroupVisitor(this.layersAndGroups, null, new GroupVisitor() {
				public void visit(Object context, LayerGroup layerGroup) throws Exception {
					result.add(layerGroup);
				}

				public void visit(Object context, LayerInterface layerInterface) throws Exception {
				}
			}, true);
			return result;
		} catch (Exception ex) {
			throw new RuntimeException("error when getting AllGroups()", ex);
		}
	}

	/**
	 * Returns the current value before the finally block increments it: with nLayer 7 it returns 7
	 * and leaves 8.
	 */
	public int newLayerId() {
		try {
			return nLayer;
		} finally {
			nLayer++;
		}
	}

	/**
	 * Holds the group being processed and the groups already handled, for a visitor that works
	 * through contiguous runs of layers.
	 */
	public static class LayerContiguousOpContext {
		private LayerGroup current = null;
		private List<LayerGroup> performed = new ArrayList<LayerGroup>();

		public LayerGroup getCurrent() {
			return current;
		}

		public void setCurrent(LayerGroup current) {
			this.current = current;
		}

		public List<LayerGroup> getPerformed() {
			return performed;
		}
	}

	/**
	 * True when every grouped layer's flat index lies within its group's minIdx..maxIdx: a group
	 * spanning 1..3 with a member at index 4 gives false. The bounds come from setGroupLayerIds.
	 */
	public boolean isLayerContinuity() {
		LayerInterface li;
		for (int i = 0; i < layers.size(); i++) {
			li = (LayerInterface) layers.get(i);
			if (li.getLayerGroup() != null) {
				if (li.getLayerGroup().getMinIdx() > i
						|| li.getLayerGroup().getMaxIdx() < i) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Detaches every layer from its group and replaces layersAndGroups with the flat layers in
	 * draw order.
	 */
	public void removeGroups() {
		for (int i = 0; i < layers.size(); i++) {
			((LayerInterface) layers.get(i)).setLayerGroup(null);
		}
		layersAndGroups.clear();
		layersAndGroups.addAll(layers);
	}

	public boolean isGroupsFlatten() {
		return groupsFlatten;
	}
}
