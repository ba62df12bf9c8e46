package com.obbelio.map.ws.util;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.SymbolTheme;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.servlets.Command;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command whose responsability is to move a layer to a new index on the
 * layer list (the Geoset) and to keep the mapj layers in the same order.
 * 
 * Thematics should move together.
 *
 */
public class MoveLayerCommand implements Command {
	
	private static final Log log = LogFactory.getLog(MoveLayerCommand.class);
		
	/**
	 * move() overwrites this from the geoset before using it, so a value set from outside has no
	 * effect.
	 */
	int initialPosition = -1; // need to keep track of the initial position, since
							// the final position client side is always the same
	
	int finalPosition = -1; // the final position of the layer
	
	/**
	 * The layer to be move within the legend tree and so within the Geoset
	 */
	LayerInterface layerToMove = null;
	
	/**
	 * the maptwrapper
	 */
	MapWrapper mapWrapper = null;

	@Override
	public void execute() throws Exception {
		if (!isReadyToCallExecute()) {
			throw new Exception("Command not ready to be executed");
		}
		move ();
	}

	/**
	 * initialPosition is not checked because move() computes it.
	 */
	@Override
	public boolean isReadyToCallExecute() {
		// must be a finalPosition and a layer to move to run this
		if (finalPosition == -1) {
			return false;
		}
		if (mapWrapper == null) {
			return false;
		}
		if (layerToMove == null) {
			return false;
		}
		return true;
	}

	@Override
	public void reset() {
		initialPosition = -1;
		finalPosition = -1;
		layerToMove = null;
		mapWrapper = null;
	}
	
	
	/**
	 * A layer id missing from the MapJ layers is handled as a theme inside its parent's ThemeList.
	 * A ThemeLayer found in MapJ is handled as a thematic layer. Anything else is a normal layer.
	 * The direction comes from comparing geoset indexes.
	 */
	public void move () throws Exception {
		//
		// keep in mind that thematic symbology should move together
		//
		Geoset geoset = mapWrapper.getWorkspace().getGeoset();
		initialPosition = geoset.getIndex(layerToMove);
		//
		// do nothing if there are no change
		//
		if (initialPosition == finalPosition) {
			return;
		}
		
		MapJ mapJ = mapWrapper.getMapJ(); 
		Layers layers = mapJ.getLayers();
		// MapJ layers are keyed by the layer id written as a decimal string.
		FeatureLayer layer = (FeatureLayer) (Object) layers.get(layerToMove.getLayerID() + "");
		if (layer == null) {
			//
			// case were this is a thematic layer in the geoset
			// but not in mapj
			//
			log.debug("layer to move is a theme");
			if (initialPosition < finalPosition) {
				moveThematicThemeDown();
			} else {
				moveThematicThemeUp();
			}
		} else if (layer != null && layerToMove instanceof ThemeLayer) {
			log.debug("layer to move is a theme symbol");
			if (initialPosition < finalPosition) {
				moveThematicLayerDown();	
			} else {
				moveThematicLayerUp();
			}
		} else {
			log.debug("layer to move is a normal layer: " + layerToMove.getName() + " -> " + initialPosition +"," + finalPosition);
			if (initialPosition < finalPosition) {
				moveLayerDown();
			} else {
				moveLayerUp();
			}
		}		
		
	}
	
    /**
     * Notice that since the user will drop on the node, in this case it will
     * have to be paste before the first theme with the same parent but as
     * lower index. If the user drop on value (a leaf), it will be drop after it.
     * 
     * This method is invoked on the move down event. It has to deal with multiple
     * layer having different pattern:
     * - Point
     * - Region
     * - Line
     * <p>
     * Scenario:<br>
     * Assuming the user move the last theme from layer 1 at layer 3 position<br>
     * (1) xxx</br>
     * (1) xxx </br>
     * (2) v<br>
     * (3) xxxx
     * 
     * @throws Exception
     */	
	boolean moveThematicThemeDown() throws Exception {
		MapJ mapJ = mapWrapper.getMapJ(); 
		Workspace workspace = mapWrapper.getWorkspace();
		Geoset geoset = workspace.getGeoset();
		Layers layers = mapJ.getLayers();
		
		ThemeLayer theme = (ThemeLayer) layerToMove;
		FeatureLayer layerParent = (FeatureLayer) (Object) layers.get(theme.getParent().getLayerID() + "");
		if (layerParent == null) {
			throw new NullPointerException();
		}
		ThemeList tl = layerParent.getThemeList();
		if (tl.size() == 0) {
			throw new Exception("No thematic on layer");
		}
		
		// need to modify the mapj theme list    
		
		//
		// Looking for new thematic insertion point
		//
		
		// to contain geoset index
		int insertIndex = -1;
		int insertIndexMapJ = -1;
		
		// The index where we are going
		int moveFrom = finalPosition - initialPosition;
		// indexOfTheme throws when the theme is not in the list.
		int k = indexOfTheme(theme.getLayerID() + "", tl) + moveFrom; 
		if (k<0) k=0;
		for (; k<tl.size(); k++) {
			Theme t = tl.elementAt(k);
			if (t instanceof OverrideTheme) {
				//not considering these list
				break;
			} 
			
			// This is always true, so the first theme reached becomes the insert point.
			boolean liVisible = true;
			
			if (liVisible) {
				// found the index of insert
				// k is index on the mapj
				LayerInterface li = geoset.findLayerByID(t.getName());
				insertIndex = geoset.getIndex(li);
				insertIndexMapJ = indexOfTheme(t.getName(), tl);
				break;
			}
		}
		if (insertIndex == -1) {
			return false;
		}
		if (insertIndexMapJ == -1) {
			return false;
		}		
				
		ThemeLayer themeAtInsertIndex = (ThemeLayer) geoset.layerAt(insertIndex);
		// Parents are compared by reference, so both themes must share the same parent instance.
		if (themeAtInsertIndex.getParent() != theme.getParent()) {
			throw new Exception("Cannot move thematic since they dont have the same parent layer");
		}
		
		//
		// Moving thematic layer to new index in the geoset
		//
		geoset.move(initialPosition, insertIndex);
		//
		// Theme in mapj has the index of the ThemeLayer (first visible) + the offset
		// since the theme list can be > than the theme layer on the geoset
		// hence the insertIndexMapj on the theme list
		int oldPosition = indexOfTheme(theme.getLayerID() + "", tl);
		tl.move(oldPosition, insertIndexMapJ);
		
		return true;
	}	

	
	/**
	 * 
	 * Move theme up when user move the layer to the top of another layer
	 * 
	 * @throws Exception
	 */
	boolean moveThematicThemeUp() throws Exception {
		MapJ mapJ = mapWrapper.getMapJ(); 
		Workspace workspace = mapWrapper.getWorkspace();
		Geoset geoset = workspace.getGeoset();
		Layers layers = mapJ.getLayers();
		
		ThemeLayer theme = (ThemeLayer) layerToMove;
		FeatureLayer layerParent = (FeatureLayer) (Object) layers.get(theme.getParent().getLayerID() + "");
		if (layerParent == null) {
			throw new NullPointerException();
		}
		ThemeList tl = layerParent.getThemeList();
		if (tl.size() == 0) {
			throw new Exception("No thematic on layer");
		}
		
		// need to modify the mapj theme list    
		
		//
		// Looking for new thematic insertion point
		//
		
		// to contain geoset index
		int insertIndex = -1;
		int insertIndexMapJ = -1;
		
		// The index where we are going
		int moveFrom = initialPosition - finalPosition;
		int k = indexOfTheme(theme.getLayerID() + "", tl) - moveFrom; 
		if (k<0) k=0;
		for (; k>=0; k--) {
			Theme t = tl.elementAt(k);
	
			boolean liVisible = true;
			
			if (liVisible) {
				// found the index of insert
				// k is index on the mapj
				LayerInterface li = geoset.findLayerByID(t.getName());
				insertIndex = geoset.getIndex(li);
				insertIndexMapJ = indexOfTheme(t.getName(), tl);
				break;
			}
		}
		if (insertIndex == -1) {
			return false;
		}
		if (insertIndexMapJ == -1) {
			return false;
		}		
				
		ThemeLayer themeAtInsertIndex = (ThemeLayer) geoset.layerAt(insertIndex);
		if (themeAtInsertIndex.getParent() != theme.getParent()) {
			throw new Exception("Cannot move thematic since they dont have the same parent layer");
		}
		
		//
		// Moving thematic layer to new index in the geoset
		//
		geoset.move(initialPosition, insertIndex);
		//
		// Theme in mapj has the index of the ThemeLayer (first visible) + the offset
		// since the theme list can be > than the theme layer on the geoset
		// hence the insertIndexMapj on the theme list
		int oldPosition = indexOfTheme(theme.getLayerID() + "", tl);
		tl.move(oldPosition, insertIndexMapJ);
		
		return true;
	}	
	

	/**
	 * @param layerID
	 * @param list
	 * @return the index of the theme named layerID in the list
	 */
	int indexOfTheme(String layerID, ThemeList list) {
		for (int i=0; i<list.size(); i++) {
			if (list.elementAt(i).getName().equals(layerID)) return i;
		}
		throw new IndexOutOfBoundsException();
	}

	/**
	 * 
	 * @throws Exception
	 */
	boolean moveThematicLayerDown() throws Exception {
		boolean b = false;
		Workspace workspace = mapWrapper.getWorkspace();
		Geoset geoset = workspace.getGeoset();
		MapJ mapJ = mapWrapper.getMapJ(); 
		Layers layers = mapJ.getLayers();
		if (initialPosition == geoset.size()-1) { // moving last layer
			return false;
		}
		int k = finalPosition;
		int insertIndex = -1;
		int insertIndexMapJ = -1; // index to insert thematic symbology only for thematic symbology
		for (; k < geoset.size(); k++) {
			LayerInterface li = geoset.layerAt(k);
			if (!(li instanceof SymbolTheme)) {
				break;
			}
			boolean liVisible = true;	
			
			if (liVisible) {
				// found the index of insert
				insertIndex = geoset.getIndex(li);
				// Only used to require that the target layer exists in MapJ.
				insertIndexMapJ = layers.indexOf(li.getLayerID() + "");
				break;
			}
		}
		if (insertIndex == -1) {
			return false;
		}
		if (insertIndexMapJ == -1) {
			return false;
		}		
		
		
		ThemeLayer themeAtInsertIndex = (ThemeLayer) geoset.layerAt(insertIndex);
		if (themeAtInsertIndex.getParent() != ((ThemeLayer) layerToMove).getParent()) {
			throw new Exception("Cannot move thematic since they dont have the same parent layer");
		}
		
		geoset.move(initialPosition, insertIndex);
		syncMapjonGeoset();
		
		return true;
	}


	/**
	 * 
	 * @throws Exception
	 */
	boolean moveThematicLayerUp() throws Exception {
		Workspace workspace = mapWrapper.getWorkspace();
		Geoset geoset = workspace.getGeoset();
		MapJ mapJ = mapWrapper.getMapJ(); 
		Layers layers = mapJ.getLayers();
		if (initialPosition == 0) { // moving first layer
			return false;
		}
		int k = finalPosition;
		int insertIndex = -1;
		int insertIndexMapJ = -1; 
		for (; k>=0; k--) {
			LayerInterface li = geoset.layerAt(k);
			
			if (!(li instanceof ThemeLayer)) {
				break;
			}
			boolean liVisible = true;
			
			if (liVisible) {
				// found the index of insert
				insertIndex = geoset.getIndex(li);
				insertIndexMapJ = layers.indexOf(li.getLayerID() + "");
				break;
			}
		}
		if (insertIndex == -1) {
			return false;
		}
		if (insertIndexMapJ == -1) {
			return false;
		}	
		
		
		ThemeLayer themeAtInsertIndex = (ThemeLayer) geoset.layerAt(insertIndex);
		if (themeAtInsertIndex.getParent() != ((ThemeLayer) layerToMove).getParent()) {
			throw new Exception("Cannot move thematic since they dont have the same parent layer");
		}
		
		geoset.move(initialPosition, insertIndex);
		syncMapjonGeoset();
		
		return true;
	}	
	
	/**
	 * This method cannot handle properly thematic since these 2
	 * special layer requires pre calculation to find out how
	 * many different visible layers they have.
	 * <p>
	 * The client has now to be aware of the geoset structure 
	 * to handle the move of those layer. when user drop a layer
	 * under another if it has a parent layer (a group) it has to
	 * submit these 2 operations:<br>
	 * (1) submit a move up on the parent
	 * (2) submit a move down on the child layer
	 * <p>
	 * This is needed to avoid falling into exception condition
	 * hard to un ravel like:<br>
	 * movings the top level images always up outside the group layer
	 * <p>
	 * The algorithm is base on the fact that the first thematic
	 * layer (in the geoset the top layer since thematic are drawn
	 * one by one) have the index of it's original visible layer
	 * <p>
	 * <b>Scenario Chronogram<b>
	 * <pre>
	 * User move down the last layer / before last layer
	 * (L) Layer
	 * (S) Thematic symbology image
	 * (U Up / D Down)
	 * | geoset | mapj | initial index | final index (scenario)
	 * | L      | L    | 0             | 3           | D
	 * | S      | L    | 1             | 2           | D
	 * | S      | S    | 2             | 0           |
	 * | S      | L    | 3             | 1           |
	 * <pre>
	 * The detection of the layer to push down is: found the first
	 * layer under the final destination that is a layer and not
	 * a thematic one.(no more that 1 successive <b>layer / thematic<b>)
	 * <p>
	 * What to do to get the real index in the mapj layers condition:<br>
	 * (A) two sucessive thematic<br>
	 * (B) parent/thematic3 (regroup all the thematic from the same parent
	 * and place it on top of the parent)
	 * 
	 * @return true if the layer was moved
	 */
	@SuppressWarnings("unchecked")
	private boolean moveLayerDown() throws Exception {
		Workspace workspace = mapWrapper.getWorkspace();
		Geoset geoset = workspace.getGeoset();
		MapJ mapJ = mapWrapper.getMapJ(); 
		Layers layers = mapJ.getLayers();
		if (initialPosition == geoset.size()-1) { // moving last layer wont handle yet
			return false;
		}
		
		List list = new LinkedList();
		list.add(layerToMove);
		// notice that since we are moving down, it is the bottom position
		// of the layer that matters
		for (int i=initialPosition-1; i>=0; i--) {
			LayerInterface li = geoset.layerAt(i);
			if (li instanceof ThemeLayer) { // only add the thematic level
				list.add(li);
			} else {
				break;
			}
		}

		// find : k where (li instanceof ThemeLayer) == false
		int k = finalPosition;
		LayerInterface li = null;

		for (; k < geoset.size(); k++) {
			 li = geoset.layerAt(k);
			 if (!(li instanceof ThemeLayer)) {
					break;
			}
		}
		
		// Fails when every layer from finalPosition to the end is a ThemeLayer. If finalPosition
		// is past the end, li stays null and the check at insertIndex fails instead.
		assertTrue(!(li instanceof ThemeLayer) );
		
		int insertIndex = -1;
		int insertIndexMapJ = -1;
		
		// The first iteration always breaks, so the insert point is the non-theme layer found
		// above.
		for (; k < geoset.size(); k++) {
			li = geoset.layerAt(k);
			boolean liVisible = true;	
			if (liVisible) {
				// found the index of insert
				LayerInterface parent = geoset.layerAt(k);
				if (parent instanceof ThemeLayer) {
					parent = ((ThemeLayer) parent).getParent();
				}
				
				int index = geoset.getIndex(parent);
				insertIndex = index;
				insertIndexMapJ = layers.indexOf(parent.getLayerID() + "");

				break;
			} 
		}
		assertTrue(insertIndex != -1);
		assertTrue(insertIndexMapJ != -1);
		
		// Push down each layer in the list
		for (int l=list.size()-1; l>=0; l--) {
			LayerInterface layerI = (LayerInterface) list.get(l);
			int oldPosition = geoset.getIndex(layerI);
			geoset.move(oldPosition, insertIndex);
		}
		
		syncMapjonGeoset();
		
		return true;
	}
	

	/**
	 * 
	 * Those operations are not pertimant in the mapj world since thematics / layers
	 * are limited / clustered (not managed the same way)... In the geoset world
	 * this layers have each a layer ID and a position.
	 * <p>
	 * Notice that since the user is dealing with moving layer (not thematic)
	 * we need to deal only with LayerItem ignoring ThemeItem (thematics) since
	 * the group parent move will always move one level or the other.
	 * 
	 * @return true if the layer was moved
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private boolean moveLayerUp() throws Exception {
		Geoset geoset = mapWrapper.getWorkspace().getGeoset();
		Layers layers = mapWrapper.getMapJ().getLayers();
		
		// cannot move something up if it is already the first layer
		if (initialPosition == 0) { 
			return false;
		}
		
		List list = new LinkedList();
		list.add(layerToMove); // first element is the selected layer
		for (int i=initialPosition-1; i>=0; i--) {
			LayerInterface li = geoset.layerAt(i);
			if (li instanceof ThemeLayer) { // only add the thematic level
				list.add(li);
			} else {
				break;
			}
		}

		int insertIndex = -1;
		int insertIndexMapJ = -1;
		
		int k = finalPosition;
		
		// need to get of the thematic group
		LayerInterface li = geoset.layerAt(k);
		if (li instanceof ThemeLayer) { // it is a thematic
			k = indexOfTopMostTheme(geoset, k);
		} else {
			//check if position of li-1 is a thematic
			if (k > 0) {
				li = geoset.layerAt(k-1);
				if (li instanceof ThemeLayer) {
					k = indexOfTopMostTheme(geoset, k-1);
				}
			}
		}
		//
		// k now points out to the top most layer of the group
		//
		insertIndex = k;
		insertIndexMapJ = layers.indexOf(layerToMove.getLayerID() + "");
		
		if (insertIndex == -1) {
			return false;
		}
		
		logMapJLayersOrderAdDebug();

		// Push up each layer in the list
		for (int l=0; l<list.size(); l++) {
			LayerInterface layerI = (LayerInterface) list.get(l);
			int oldPosition = geoset.getIndex(layerI);
			geoset.move(oldPosition, insertIndex);

		}
		
		// sync geoset order on mapj
		syncMapjonGeoset();
		logMapJLayersOrderAdDebug();

		return true;
	}
	/**
	 * Reorders the mapj layers to follow the geoset order.
	 */
	private void syncMapjonGeoset() {
		Geoset geoset = mapWrapper.getWorkspace().getGeoset();
		Layers layers = mapWrapper.getMapJ().getLayers();
		int n = 0;
		for (int i=0; i<geoset.size(); i++) {
			LayerInterface li = geoset.layerAt(i);
			log.debug("processing layer " + li.getName());
			if (layers.get(li.getLayerID() + "") != null) {
				// layer is in mapj too
				int current = layers.indexOf(li.getLayerID() + "");
				log.debug("within mapj, " + li.getName() + " going from " + current + " to "  + n);
				layers.move(current, n);
				n++;
			}
		}
	}


	private void logMapJLayersOrderAdDebug() {
		
	}


	/**
	 * 
	 * @param geoset
	 * @param startpos
	 * @return the index of the top most theme of the group containing startpos,
	 *         or -1 if startpos is not a theme
	 */
	int indexOfTopMostTheme(Geoset geoset, int startpos) {
		if (startpos < 0){
			return startpos;
		}
		LayerInterface li = geoset.layerAt(startpos);

		if (!(li instanceof ThemeLayer)) {
			return -1;
		}			
		int i = startpos;
		while (li instanceof ThemeLayer) {
			if (--i<0) return 0;
			li = geoset.layerAt(i);
		}
		
		
		return i+1;
		
	}

	public int getFinalPosition() {
		return finalPosition;
	}

	public void setFinalPosition(int finalPosition) {
		this.finalPosition = finalPosition;
	}

	public LayerInterface getLayerToMove() {
		return layerToMove;
	}

	public void setLayerToMove(LayerInterface layerToMove) {
		this.layerToMove = layerToMove;
	}

	/**
	 * Throws whether or not JVM assertions are enabled.
	 */
	private void assertTrue(boolean b) {
		if (!b){
			throw new RuntimeException("Assertion failed");
		}
	}

	public MapWrapper getMapWrapper() {
		return mapWrapper;
	}

	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}	
}
