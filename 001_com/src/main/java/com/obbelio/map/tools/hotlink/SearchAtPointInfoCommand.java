package com.obbelio.map.tools.hotlink;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.MapUtils;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.parser.wor.MapInfoTable;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.servlets.Command;
import com.obbelio.util.Tools;
import com.zalberio.dp.Feature;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Recherche des informations à un point defini par son X, Y. Cette classe
 * retourne un sous ensemble de donnees trouvees dans la fonction execute. Il
 * est possible d'asigner une limite de donnees a retourner par l'interface.
 * 
 */
public abstract class SearchAtPointInfoCommand implements Command {

	private static final Log log = LogFactory.getLog(SearchAtPointInfoCommand.class);
	
	public static final int TOP = 1;
	public static final int ALL = 2;
	
	/* limit du nombre de rows retourne par Collection */
	protected static final int LIMIT = Tools.getInt("com.obbelio.map.tools.hotlink.limit", 25);
	/* Rectangle d'ajustement vers le X */
	protected static final int BUFFERED_WIDTH = 3;
	/* Rectangle d'ajustement vers le HAUT */
	protected static final int BUFFRED_HEIGHT = 3;
	protected static final String NULL_OBJECT = "";
	protected Vector colNames = null;
	protected List columns;
	
	protected FeatureLayer layer;
	protected MapWrapper mapWrapper = null;
	protected LayerInterface layerI = null;
	protected List elements = new LinkedList();

	protected int searchType = ALL; // 1 in two search types: top, or all records;

	protected MapJ mapJ;
	protected int pointX;
	protected int resolution;
	protected int pointY;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obbelio.servlets.Command#isReadyToCallExecute()
	 */
	public boolean isReadyToCallExecute() {
		if (mapWrapper == null)
			return false;
		return true;
	}
	public void reset() {
	}
	public abstract void execute() throws Exception;
	protected abstract boolean isFeatureHit(Feature feature, FeatureLayer fl)
			throws Exception;

	/**
	 * Retourne une liste d'objet conteant les enregistrements trouves Une
	 * recherche par top (premier trouve) ou une recherche par tous
	 * (tous les trouves)
	 * 
	 * @param searchType
	 * @return List
	 */
	public List search(int searchType) {

		this.searchType = searchType;
		try {
			execute();
		} catch (Exception e) {
			log.error("", e);
			elements = new LinkedList();
		}
		return elements;
	}

	/**
	 * Retourne la liste des noms de colonne dans un vecteur
	 * 
	 * @param mLayer
	 * @return Vector
	 * @throws Exception
	 */
	protected Vector buildColumnNamesVector(FeatureLayer mLayer)
			throws Exception {
		TableInfo tableInfo = mLayer.getTableInfo();
		Vector colNames = new Vector();

		if (tableInfo != null) {
			for (int i = 0; i < tableInfo.getColumnCount(); i++) {
				colNames.addElement(tableInfo.getColumnName(i));
			}
		}
		return colNames;
	}

	/**
	 * Retourne la valeur identifiant l'objet : premier attribut pour une table
	 * native, sinon les valeurs de la cle primaire separees par des virgules
	 * 
	 * @param feature
	 * @param layerI
	 * @return valeur identifiant l'objet
	 */
	protected String getFeatureValue(Feature feature, LayerInterface layerI) {
		String columnName = "";
		try {

			if(layerI instanceof TableLayer){
				
				TableLayer table = (TableLayer)layerI;
				MapInfoTable mit = mapWrapper.getWorkspace().getTable(table.getName()).getMapInfoTable();
				String type = mit.getType();
				
				if(type.equalsIgnoreCase("NATIVE")){
					
					columnName = feature.getAttribute(0).getString();
					
				} else {
					
					columnName = getPrimaryKeyColumnsName(feature);
				}
				
			} else {
				
				columnName = getPrimaryKeyColumnsName(feature);
			}
			
		} catch (Exception e) {
			log.error("", e);
		}
		
		return columnName;
	}

	/**
	 * Retourne une zone de recherche rectangulaire fait pour la recherche avec
	 * une magnitude en X et une magnitude en Y
	 * 
	 * @return rectangle de recherche
	 */
	protected DoubleRect buildPointBuffer(int size) {
		
		int recSize = MapUtils.transformFontSizeToPixels(resolution, size);
		
		DoublePoint minDP = new DoublePoint(pointX - recSize / 2, pointY
				- recSize / 2);

		DoublePoint maxDP = new DoublePoint(pointX + recSize / 2, pointY
				+ recSize / 2);

		return new DoubleRect(minDP, maxDP);
	}

	/**
	 * @param feature
	 * @return valeurs de la cle primaire separees par des virgules
	 * @throws Exception
	 */
	private String getPrimaryKeyColumnsName(Feature feature) throws Exception {

		PrimaryKey pk = feature.getPrimaryKey();

		StringBuffer sb = new StringBuffer();
		int c = pk.getAttributeCount();
		for (int p = 0; p < c; p++) {
			if (p > 0)
				sb.append(",");
			sb.append(pk.getAttribute(p).getString());
		}

		return sb.toString();
	}

	/* GETTERS _ SETTERS */
	public List getColumns() {
		return columns;
	}

	public void setColumns(List columns) {
		this.columns = columns;
	}

	public int getPointX() {
		return pointX;
	}

	public int getPointY() {
		return pointY;
	}

	public void setPoints(int x, int y) {
		pointX = x;
		pointY = y;
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public MapWrapper getMapWrapper() {
		return mapWrapper;
	}

	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}

	public LayerInterface getLayerI() {
		return layerI;
	}

	public void setLayerI(LayerInterface layerI) {
		this.layerI = layerI;
	}
}
