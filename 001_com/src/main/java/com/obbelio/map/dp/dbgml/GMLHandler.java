package com.obbelio.map.dp.dbgml;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.util.DoublePoint;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Classe GMLHandler significant la lecture du contenu GML.
 * 
 * Gère les géométries GML Point, MultiLineString et MultiPolygon
 *
 */

public class GMLHandler extends DefaultHandler 
{
	// Indique si les données sont des "X" ou des "Y"
	private boolean isCoord = false;
	private boolean isMultiLineString = false;
	
	//Liste des objets pour une géométrie MultiGéométrie. (Ex: MultiPolygon)
	private List pointList = new ArrayList();
	private CoordTransform coordTransform = null;
	
	// Coordonnées
	private StringBuffer stringCoord = new StringBuffer(32);

	// Calcul de la "boundBox"
	private boolean firstXPoints = true;
	private boolean firstYPoints = true;
	
	private double xmin = 0;
	private double ymin = 0;
	private double xmax = 0;
	private double ymax = 0;
	
	private int ARRAY_SIZE = 128;
	private int pos = 0;
	private int upgrade = 1;
	
	/**
	 * Counts doubles, not points: even positions are X and odd are Y, so the point count is
	 * nbrElements / 2.
	 */
	private int nbrElements = 0;

	// Tableau des coordonnées lues (X, Y alternés)
	private double[] coords = new double[ARRAY_SIZE];
	
	// Type de géométrie
	// 1 = PointGeometry
	// 2 = VectorGeometry (polyline)
	// 3 = VectorGeometry (polygon)
	private int geomType = 0;
	private DoublePoint doublePoint = null;
	private boolean pointGML = false;

	
	
	/*
	 * Constructeur local.
	 */
	public GMLHandler(CoordTransform coordTransform)
	{
		super();
		this.coordTransform = coordTransform;
	}
	
	
	
	
	/**
	 * Initialise la pile des géometries
	 */
	public void startElement(String uri, String local, String qName, Attributes atts) 
	{
		// Both multi types share one flag and start a new point list.
		if (qName.equalsIgnoreCase("MultiLineString") || qName.equalsIgnoreCase("MultiPolygon"))
		{
			isMultiLineString = true;
			pointList = new ArrayList();
			// a new geometry: its bounds start from its own first point
			firstXPoints = true;
			firstYPoints = true;
		}
		if (qName.equalsIgnoreCase("Point"))
		{
			pointGML = true;
		}
		if (qName.equalsIgnoreCase("X") || qName.equalsIgnoreCase("Y")) 
		{
			isCoord = true;
		}
	}
	
	
	
	
	/**
	 * Cette méthode lit les caractères contenus dans les balises
	 */
	public void characters(char ch[], int start, int length) throws SAXException 	
	{
		// SAX may split one value across several calls. The first chunk after an <X> or <Y> start
		// clears the buffer and later chunks append. Whitespace collected between tags is cleared
		// at the next coordinate start, and Double.valueOf trims whatever remains.
		if (isCoord) 
		{
			stringCoord.setLength(0);
			stringCoord.append(new String(ch, start, length));
		}
		else
		{
			stringCoord.append(new String(ch, start, length));
		}
		
		isCoord = false;
	}

	
	
	
	/* ENCODING
	 * A la fin d'un tag <X> ou <Y>, la valeur lue est copiée dans le premier
	 * espace libre du tableau de coordonnées.
	 * 
	 * Le tableau d'espace initialisé à 128 element est remplace par un tableau deux fois plus grand
	 * lorsque l'index atteint la borne de celui-ci
	 */
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	{
		if (qName.equalsIgnoreCase("X") || qName.equalsIgnoreCase("Y")) 
		{
			// Grows just before the write that would overflow, so the 129th value turns 128 slots
			// into 256.
			if (nbrElements == coords.length)
				coords = upgradeArray(coords);
			
			// Non-numeric text raises NumberFormatException rather than SAXException.
			coords[nbrElements] = Double.valueOf(stringCoord.toString()).doubleValue();
			setBoundValues(coords[nbrElements], nbrElements);
			nbrElements++;
		}
		// Any closing tag met before a MultiLineString, MultiPolygon or Point start is rejected.
		if (!isMultiLineString && !pointGML)
			throw new SAXException("The GML String don't start with respective TAG.");

		if (qName.equalsIgnoreCase("LineStringMember"))
		{
			geomType = Geometry.TYPE_LINE;
		}
		if (qName.equalsIgnoreCase("polygonMember"))
		{
			geomType = Geometry.TYPE_REGION;
		}
		if (qName.equalsIgnoreCase("Point"))
		{
			geomType = Geometry.TYPE_POINT;
		}
		// Each line member and each polygon ring becomes its own point list. Resetting nbrElements
		// lets the next one reuse the coords buffer.
		if (isMultiLineString && (qName.equalsIgnoreCase("LineStringMember") || qName.equalsIgnoreCase("outerBoundaryIs") || qName.equalsIgnoreCase("innerBoundaryIs")))
		{			
			// Ajoute la liste des points a la liste de points
			if (nbrElements > 0)
			{
				double[] finalArray = new double[nbrElements];
				System.arraycopy(coords, 0, finalArray, 0, nbrElements);
				
				if (this.coordTransform != null)
					this.coordTransform.forward(finalArray, nbrElements / 2);
				
				PointListImpl pli = new PointListImpl(finalArray);
				pointList.add(pli);
			}

			// Prepare the next point list
			nbrElements = 0;
		}
		if (pointGML && qName.equalsIgnoreCase("Point"))
		{			
			// A Point keeps only its first X and Y. coords is then replaced by a fresh 128-slot
			// array, dropping any grown buffer.
			doublePoint = new DoublePoint(coords[0], coords[1]);
			
			if (this.coordTransform != null)
				this.coordTransform.forward(doublePoint);
			
			coords = new double[ARRAY_SIZE];
			nbrElements = 0;
		}
	}
	
	
	
	
	/**
	 * Créé la géométrie finale
	 * 
	 * @return
	 */
	public Geometry getGeometry()
	{
	    // On verifie que la pointList contient des elements
	    if (pointList.size() == 0 && geomType != Geometry.TYPE_POINT)
	    	geomType = 0;


	    // PointGeometry
		if (this.geomType == Geometry.TYPE_POINT)
			return new PointGeometryImpl(this.doublePoint, coordTransform != null ? coordTransform.getDestCoordSys() : null);
		
		// VectorGeometry
		else
			return new VectorGeometryImpl(pointList, this.geomType, coordTransform != null ? coordTransform.getDestCoordSys() : null, this.xmin, this.ymin, this.xmax, this.ymax);
	}
	

	
	
	/**
	 * Utiliser pour determiner si nous somme a un rang pair ou impair (X ou Y)
	 *  
     * @param double pt : le point a analyser
     * @param int nbrElem : la position du point X et Y
     * @return void
   	 */
	private void setBoundValues(double pt, int nbrElem)
	{
		// The first X and the first Y each seed both their min and their max.
		if (nbrElem % 2 == 0)
		{
			// X
			if (firstXPoints)	
			{
				this.xmin = pt;
				this.xmax = pt;
				this.firstXPoints = false;
			}
			else
			{
				if (pt < this.xmin) this.xmin = pt;
				if (pt > this.xmax) this.xmax = pt;
			}
		}
		else
		{
			// Y
			if (firstYPoints)	
			{
				this.ymin = pt;
				this.ymax = pt;
				this.firstYPoints = false;
			}
			else
			{
				if (pt < this.ymin) this.ymin = pt;
				if (pt > this.ymax) this.ymax = pt;
			}
		}
	}
	

	
	
	/**
	 * Appelle par la methode endElement afin d'augmenter la taille du tableau
	 * de doublants lorsque le tableau est plein
	 * 
	 * @param coords 	Le tableau a augmenter
	 * @return 			Le tableau 2 fois plus grand
	 */
	private double [] upgradeArray(double coords[])
	{
		// Capacity doubles, and every existing slot is copied.
		double[] newArray = new double [coords.length * 2];
		System.arraycopy(coords, 0, newArray, 0, coords.length);
		return newArray;
	}
}
