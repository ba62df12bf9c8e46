/*
 * Turns a street-and-civic-number request into candidate address locations drawn from a TAB street
 * table. Street names are read once into a sorted, accent-normalized set. locate matches the
 * requested name against that set, fetches each matching street's features, and filters them by
 * postal-code prefix, by city, and by how the civic number fits the left and right address ranges
 * (the ARI state). addHit turns each surviving feature into a location, keeping one per city and
 * street with the best ARI. It places the point by interpolating the civic number along the
 * street's segments, offset 10 meters toward the side that holds it. Coordinate systems come from
 * rule parameters and are resolved lazily and cached.
 */
package com.obbelio.locate;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PointList;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class LocateByStreetNameAndCivicNumber extends AbstractRule{

	private static Log log = LogFactory.getLog(LocateByStreetNameAndCivicNumber.class);

    //ARI (address range state)
    static final int ARI_IGNORE = 1;//need a street name
    /**
     * ARI values rise with how well the civic number fits, and addHit compares them numerically to
     * keep the higher one, so their order matters.
     */
    static final int ARI_ADRESS_RANGE_INVALID = 2;
    static final int ARI_SIDE_ADRESS_RANGE_INVALID = 3;
    static final int ARI_ADRESS_RANGE_VALID = 4;

    //address range state validation (ARI)
    static final int ARI_DO_NO_MATCH = -1;

    /**
     * Outcomes of checkFSA and checkCity: CANT_MATCH when the request has no usable value,
     * NO_MATCH when it has one that fits neither side, MATCH when it fits at least one side.
     */
    static final int CANT_MATCH = 0;
    static final int NO_MATCH = 1;
    static final int MATCH = 2;


	/**
	 * Data source name resolved through getTableDataSource, and also the name given to the added
	 * layer.
	 */
	static final String DSN_STREETS = "streets";
	static final String PARAM_ARI = "ARI";
	static final String PARAM_POSTAL_CODE = "code";
	static final String PARAM_CITY = "city";
	static final String PARAM_STREET = "street";
	static final String PARAM_CIVIC_NUMBER = "civicNumber";

    /**
     * Coordinate system string attached to every location built in addHit.
     */
    static final String COORDSYS = "Earth Projection 1, 0";

    static final String MSG_NO_STREET_FOUND = "no streets found at initialization";

    static final int TOO_MANY_MATCH_THRESHOLD = 10;


	static final String COLUMN_ID           = "MAPINFO_ID";//id in the table
	static final String COLUMN_STREET       = "STREET";
	static final String COLUMN_FROMLEFT     = "FROMLEFT";
	static final String COLUMN_TOLEFT       = "TOLEFT";

	static final String COLUMN_FROMRIGHT    = "FROMRIGHT";
	static final String COLUMN_TORIGHT      = "TORIGHT";

	/**
	 * Compared against the first three characters of the postal code parameter, one column per
	 * side of the street.
	 */
	static final String COLUMN_FSA_LEFT     = "FSA_Left";
	static final String COLUMN_FSA_RIGHT    = "FSA_Right";

	static final String COLUMN_CITY_LEFT    = "CITY_LEFT";
	static final String COLUMN_CITY_RIGHT    = "CITY_RIGHT";
    static final Location.Attribute LOC_ATTR_STREET = new Location.Attribute("Street");
    static final Location.Attribute LOC_ATTR_CIVIC_NUMBER =  new Location.Attribute("CivicNumber");
    /**
     * The ARI is stored as a decimal string; addHit parses it back to compare duplicate hits.
     */
    static final Location.Attribute LOC_ATTR_ARI= new Location.Attribute(PARAM_ARI);

    /**
     * Columns fetched by searchByAttribute in locate; later lookups find them by name through
     * TableInfo.getColumnIndex rather than by position.
     */
    final Vector COLUMNS = new Vector();
    /**
     * Holds the streets layer; initStreetNameTable sets both of its coordinate systems, and
     * getDistanceFromStreet switches its distance unit to meters.
     */
    final MapJ mapJ = new MapJ();
    /**
     * Accent-normalized street names, kept sorted and free of duplicates by the TreeSet; match
     * scans them in that order.
     */
    final Set streetNameSet = new TreeSet();
    /**
     * Set by initStreetNameTable; locate searches it, so it must be non-null before any search.
     */
    FeatureLayer layer;
    /**
     * Static, so every instance shares this one object and each constructor sets the same options
     * on it; geometry is fetched because getPointFromAddress walks it.
     */
    static final QueryParams QP_DEFAULT = new QueryParams(QueryParams.EMPTY_PARAMS);

    /**
     * Normalizer applied to stored street names, to the searched name and to city columns before
     * pattern comparisons.
     */
    final RegExBaseNormalizer convertAccent = new RegExBaseNormalizer("ConvertAccentRegExMap");

	/**
	 * Fills the column list and query options, then tries to load street names; a load failure is
	 * only logged here, and the next locate or match call retries the load and lets the error
	 * propagate.
	 */
	public LocateByStreetNameAndCivicNumber(Node rule)throws Exception{
		super(rule);

		COLUMNS.add(COLUMN_STREET       );
		COLUMNS.add(COLUMN_FROMLEFT     );
		COLUMNS.add(COLUMN_TOLEFT       );

		COLUMNS.add(COLUMN_FROMRIGHT    );
		COLUMNS.add(COLUMN_TORIGHT      );

		COLUMNS.add(COLUMN_FSA_LEFT     );
		COLUMNS.add(COLUMN_FSA_RIGHT    );

		COLUMNS.add(COLUMN_CITY_LEFT    );
		COLUMNS.add(COLUMN_CITY_RIGHT   );

        QP_DEFAULT.setGeometry(true);
        QP_DEFAULT.setLabelPoint(false);
        QP_DEFAULT.setLabelRendition(false);
        QP_DEFAULT.setRaster(false);
        QP_DEFAULT.setRendition(false);
        QP_DEFAULT.setSearchType(SearchType.entire);
        try{
        	initStreetNameTable();
        }catch(Exception e){
        	log.error(e);
        }
	}


    /**
     * Rule parameter names whose values are MapBasic coordinate-system strings, read lazily by
     * getNumericCoordSys and getDisplayCoordSys.
     */
    final String PARAM_NUMERIC_COORDSYS = "numericCoordSys";
    final String PARAM_DISPLAY_COORDSYS = "displayCoordSys";


	/**
	 * Cached on first use; null means not yet resolved.
	 */
	CoordSys numericCoordSys = null;
	CoordSys displayCoordSys = null;
    CoordTransform transform = null;

    /**
     * Built once, from the display system to the numeric one, and reused; getPointFromAddress
     * calls forward on a point and then returns that same object.
     */
    public CoordTransform getCoordTransform(){
        if (transform != null) return transform;
        transform = new CoordTransform(getDisplayCoordSys(), getNumericCoordSys());
        return transform;
    }


   /**
    * Searches the streets matching the street parameter and returns the found locations, or null when none.
    * @param context receives the location set under the rule name.
    */
    @Override
    public Document locate( Map parameters, Map context) throws Exception{
    	// Reloads names if the constructor's load failed; a second failure propagates as a
    	// RuntimeException.
    	initStreetNameTable();

    	String streetNamePattern = (String)parameters.get(PARAM_STREET);
        // A missing or blank street ends the search with null before the context is touched.
        if(streetNamePattern == null || streetNamePattern.trim().length() == 0) return null;

    	streetNamePattern = streetNamePattern.trim();

	    log.info("streetNamePattern=" + streetNamePattern);


		Iterator streets = match(streetNamePattern);
		LocationSet locationSet = null;
        locationSet = new LocationSet();
        locationSet.setRule(getName());
        // The set goes into the context before searching, so callers find it there even when it
        // stays empty and null is returned.
        context.put(getName(), locationSet);

		// Both loops stop once 20 locations exist; a hit that replaces a duplicate in addHit does
		// not raise the count.
		while(streets.hasNext() && locationSet.size() < 20){
			String streetName = (String)streets.next();

			// Attribute carrying the candidate name, used as the search key on the STREET column.
			Attribute attribute = new Attribute(7);
			attribute.set(streetName);
			FeatureSet fs = layer.searchByAttribute(COLUMNS, COLUMN_STREET, attribute, QP_DEFAULT);
            try{
                Feature f = null;
                TableInfo tableInfo = fs.getTableInfo();
                while((f = fs.getNextFeature()) != null && locationSet.size() < 20){
                	int fsaIndice = checkFSA(f, tableInfo, parameters);
                	int cityIndice = checkCity(f, tableInfo, parameters);



                	// A feature is kept when at least one check is MATCH, or when neither postal
                	// code nor city was given (both CANT_MATCH). A NO_MATCH paired with NO_MATCH
                	// or CANT_MATCH drops it. Example: a matching postal code with a non-matching
                	// city keeps the feature.
                	if((cityIndice == NO_MATCH && fsaIndice == NO_MATCH) ||
                		(fsaIndice == NO_MATCH && cityIndice == CANT_MATCH) ||//no match but cant match
                		(cityIndice == NO_MATCH && fsaIndice == CANT_MATCH)){
                		continue;
                	}

                	// ARI_DO_NO_MATCH drops features whose ranges exclude the civic number; every
                	// other state, ARI_IGNORE included, produces a hit.
                	int indice = computeAddressRangeIndice(f, tableInfo, parameters);
                	if(indice == ARI_DO_NO_MATCH) continue;


                    addHit(locationSet, f, tableInfo, parameters);
                }
            }catch(Exception e){
                log.error(e);
            }finally{
                fs.dispose();
            }
		}

        if(locationSet.size() > 0){
            return locationSet.toDOM();
        }else return null;
    }

    /**
     * Picks which side's city to report, in this order: the side whose upper bound shares the
     * civic number's parity (left first), the side whose FSA equals the postal code's first three
     * characters ignoring case, the side whose city equals the city parameter ignoring case, and
     * finally the left city. Example: civic 124 with TOLEFT 199 and TORIGHT 200 gives the right
     * city.
     */
    private String getCity(Feature f, TableInfo tableInfo, Map parameters)throws Exception{
    	String s = (String)parameters.get(PARAM_CIVIC_NUMBER);
    	// A missing or empty civic number counts as 0, which skips the parity step.
    	int civicCode = Integer.parseInt((s == null || s.length() == 0) ? "0" : s);

        int fromLeft =  Integer.parseInt(f.getAttribute(tableInfo.getColumnIndex(COLUMN_FROMLEFT)).toString());
        int toLeft =  Integer.parseInt(f.getAttribute(tableInfo.getColumnIndex(COLUMN_TOLEFT)).toString());
        int fromRight =  Integer.parseInt(f.getAttribute(tableInfo.getColumnIndex(COLUMN_FROMRIGHT)).toString());
        int toRight =  Integer.parseInt(f.getAttribute(tableInfo.getColumnIndex(COLUMN_TORIGHT)).toString());

        String cityLeft = f.getAttribute(tableInfo.getColumnIndex(COLUMN_CITY_LEFT)).getString();
        String cityRight = f.getAttribute(tableInfo.getColumnIndex(COLUMN_CITY_RIGHT)).getString();

		if(civicCode != 0){
	        if(fromLeft != 0 && toLeft != 0 && (civicCode % 2 == toLeft % 2)){
	            return cityLeft;
	        }
	        if(fromRight != 0 && toRight != 0 && (civicCode % 2 == toRight % 2)){
	            return cityRight;
	        }
		}

        String postalCode = (String)parameters.get(PARAM_POSTAL_CODE);
        if(postalCode != null && postalCode.trim().length()>=3){
	        String fsa = postalCode.trim().substring(0, 3);

	        String fsaLeft = f.getAttribute(tableInfo.getColumnIndex(COLUMN_FSA_LEFT)).getString();
	        String fsaRight = f.getAttribute(tableInfo.getColumnIndex(COLUMN_FSA_RIGHT)).getString();

	    	if(fsaLeft.equalsIgnoreCase(fsa)){
	            return cityLeft;
	        }
	        if(fsaRight.equalsIgnoreCase(fsa)){
	            return cityRight;
	        }
        }



        String city = (String)parameters.get(PARAM_CITY);
		if(city != null){
	        if(cityLeft.equalsIgnoreCase(city)){
	            return cityLeft;
	        }
	        if(cityRight.equalsIgnoreCase(city)){
	            return cityRight;
	        }
		}

    	return cityLeft;
    }

    private String getStreet(Feature f, TableInfo tableInfo, Map parameters)throws Exception{
    	return f.getAttribute(tableInfo.getColumnIndex(COLUMN_STREET)).toString();
    }

    /**
     * Keeps one Location per city and street. When the pair already exists, the new feature
     * replaces it only if its ARI is strictly higher, so the first feature wins ties. Returns
     * whether a location was added.
     */
    private boolean addHit(LocationSet set, Feature f, TableInfo tableInfo, Map parameters)throws Exception{
        String city = getCity(f, tableInfo, parameters);
        String street = getStreet(f, tableInfo, parameters);
        Location location = set.getLocationByAttributes(Location.MUNICIPALITY, city, LOC_ATTR_STREET, street);
        int indice = computeAddressRangeIndice(f, tableInfo, parameters);

        if(location != null){
        	if(Integer.parseInt(location.getAttribute(PARAM_ARI)) >= indice){//already have a match with higher or equal indice
        		return false;
        	}
        	set.removeLocationByAttributes(Location.MUNICIPALITY, city, LOC_ATTR_STREET, street);
        }


        // The civic number leads the label only for an in-range hit. Example: civic 125 on street
        // Main in Laval gives "125, Main, Laval"; any other state gives "Main, Laval".
        String addressComplete = ((indice == ARI_ADRESS_RANGE_VALID)?(String)parameters.get(PARAM_CIVIC_NUMBER) + ", ":"") +
                                 street + ", " + city;

        // The province is copied from the request parameter keyed by the attribute's name, not
        // read from the table.
        String province = (String)parameters.get(Location.PROVINCE.getName());

        DoublePoint point = getPointFromAddress(f, tableInfo, parameters);

        location = Location.create(Location.ADDRESS, addressComplete,
                                  point.x, point.y, COORDSYS);

        if(indice == ARI_ADRESS_RANGE_VALID){
        	location.addAttribute(LOC_ATTR_CIVIC_NUMBER, (String)parameters.get(PARAM_CIVIC_NUMBER));
        }
        location.addAttribute(LOC_ATTR_STREET, street);
        location.addAttribute(Location.MUNICIPALITY, city);
        location.addAttribute(LOC_ATTR_ARI, indice + "");

        if(province != null){
            location.addAttribute(Location.PROVINCE, province);
        }

		// preferredZoom must hold at least two space-separated tokens; fewer tokens make nextToken
		// throw NoSuchElementException, and a null value fails in the StringTokenizer constructor.
		StringTokenizer zoom = new StringTokenizer(getParameter("preferredZoom"), " ");
        location.setZoom(zoom.nextToken(), zoom.nextToken());
        set.addLocation(location);
        return true;
    }


    /**
     * use 'ste' to find 'ste-catherine' for example.
     */
    public Iterator match(String s) throws Exception{
        initStreetNameTable();

    	final String streetName = convertAccent.normalize(s);
    	// The surrounding \D* lets any non-digit text flank the quoted input, compared ignoring
    	// case. So "ste" matches "STE-CATHERINE" but not a name that holds a digit anywhere, such
    	// as "1RE AVENUE STE".
    	final Pattern pattern = Pattern.compile("\\D*" + Pattern.quote(streetName) + "\\D*", Pattern.CASE_INSENSITIVE);
        final Iterator it = streetNameSet.iterator();

        // Single-element look-ahead: peek advances the set iterator until a name matches and holds
        // it in match. Repeated hasNext calls keep the held name, and next returns it and empties
        // the slot.
        return new Iterator(){
        	Object match = null;
        	@Override
        	public boolean hasNext(){
        		peek();
        		return match != null;
        	}

        	void peek(){
        		if(match != null || it.hasNext() == false) return;
        		while(it.hasNext()){
        			String streetName = (String)it.next();
        	    	Matcher matcher = pattern.matcher(streetName);
        	    	if(matcher.matches()){
        	    		match = streetName;
        	    		return;
        	    	}
        		}
        	}

			@Override
			public Object next() throws NoSuchElementException {
				peek();
				if(match == null) throw new NoSuchElementException();
				// The finally runs after the return value is captured, so the held name is
				// returned and the slot is cleared for the next peek.
				try{
					return match;
				}finally{
					match = null;
				}
			}

			/**
			 * remove is not supported
			 */
			@Override
			public void remove() throws UnsupportedOperationException {
				throw new UnsupportedOperationException();
			}

        };
    }

    /**
     * Parsed once from the rule parameter; a missing or unparsable value falls back to datumless
     * longitude/latitude, and either result is cached.
     */
    private CoordSys getNumericCoordSys(){
		if(numericCoordSys != null) return numericCoordSys;
		String s = getParameter(PARAM_NUMERIC_COORDSYS);
		if(s != null){
			try{
				numericCoordSys = CoordSys.createFromMapBasic(s);
			}catch(Exception e){
				log.error("", e);
			}
		}
		if(numericCoordSys == null){
			numericCoordSys = CoordSys.longLatDatumless;
		}
		return numericCoordSys;
	}

	/**
	 * Same lazy parse, fallback and caching as getNumericCoordSys, applied to the display
	 * parameter.
	 */
	private CoordSys getDisplayCoordSys(){
		if(displayCoordSys != null) return displayCoordSys;
		String s = getParameter(PARAM_DISPLAY_COORDSYS);
		if(s != null){
			try{
				displayCoordSys = CoordSys.createFromMapBasic(s);
			}catch(Exception e){
				log.error("", e);
			}
		}
		if(displayCoordSys == null){
			displayCoordSys = CoordSys.longLatDatumless;
		}
		return displayCoordSys;
	}

    /**
     * Opens the streets table as a layer on mapJ and reads every STREET value, normalized, into
     * streetNameSet.
     */
    private void initStreetNameTable()throws Exception{
        // Loading is skipped once the set holds more than one name.
        if (streetNameSet.size() > 1) return;

    	try{
	        String pathname = getTableDataSource(DSN_STREETS);
            File file = new File(pathname);

            mapJ.setDisplayCoordSys(getDisplayCoordSys());
            // Both of mapJ's systems are set to the display one; getCoordTransform later converts
            // interpolated points from display to numeric.
            mapJ.setNumericCoordSys(getDisplayCoordSys());

            Layers layers = mapJ.getLayers();

            //add a MapInfo native layer
            DataProviderHelper dataProviderHelper = new TABDataProviderHelper(file.getParent());
            DataProviderRef dataProviderRef = new LocalDataProviderRef(dataProviderHelper);
            TableDescHelper tableDescHelper = new TABTableDescHelper(file.getName());
            layer = (FeatureLayer)layers.addLayer(dataProviderRef,tableDescHelper,DSN_STREETS);


        	// Name-only read with no geometry or styling; STREET is the only requested column,
        	// which is why it is read at index 0 below.
        	QueryParams queryParams = new QueryParams(QueryParams.EMPTY_PARAMS);
	        queryParams.setGeometry(false);
	        queryParams.setLabelPoint(false);
	        queryParams.setLabelRendition(false);
	        queryParams.setRaster(false);
	        queryParams.setRendition(false);
	        queryParams.setSearchType(SearchType.partial);

	        Vector columns = new Vector();
	        columns.add(COLUMN_STREET);

	        FeatureSet fs = layer.searchAll(columns, queryParams);
	        Feature feature = null;
	        try{
	        	while((feature = fs.getNextFeature()) != null){
	        		if(feature != null){
	        			String streetName = feature.getAttribute(0).getString();
	        			streetNameSet.add(convertAccent.normalize(streetName));
	        		}
	        	}
	        }catch(Throwable e){
	        	// Any failure empties the set, so a later call retries the whole load; the error
	        	// is then rethrown wrapped.
	        	streetNameSet.clear();
	        	throw new RuntimeException(e);
            } finally{
            	log.debug("streetNameSet.size=" + streetNameSet.size());
                if(fs != null) fs.dispose();
            }

		}catch(RuntimeException e){
			// Runtime exceptions pass through unchanged; checked ones are wrapped in
			// RuntimeException.
			throw e;
    	}catch(Exception e){
    		throw new RuntimeException(e);
    	}
    }

    /**
     * Returns CANT_MATCH when there is no city parameter. Otherwise it returns MATCH if the quoted
     * city, flanked by non-digit text and compared ignoring case, fits either accent-normalized
     * city column; "Laval" matches "LAVAL-DES-RAPIDES", for example. The parameter itself is used
     * as given.
     */
    private int checkCity(Feature f, TableInfo tableInfo, Map parameters)throws Exception{
    	String cityRight = f.getAttribute(tableInfo.getColumnIndex(COLUMN_CITY_RIGHT)).toString();
    	String cityLeft = f.getAttribute(tableInfo.getColumnIndex(COLUMN_CITY_LEFT)).toString();
    	cityRight = convertAccent.normalize(cityRight);
    	cityLeft = convertAccent.normalize(cityLeft);


		String regex = (String)parameters.get(PARAM_CITY);
		if(regex == null) return CANT_MATCH;

		Pattern pattern = Pattern.compile("\\D*" + Pattern.quote(regex) + "\\D*", Pattern.CASE_INSENSITIVE);
        if(pattern.matcher(cityRight).matches() == false && pattern.matcher(cityLeft).matches() == false){
            return NO_MATCH;
        }
        return MATCH;
    }

    /**
     * Returns CANT_MATCH when the postal code is missing or shorter than three characters.
     * Otherwise it returns MATCH only if a side's FSA column equals those first three characters
     * exactly, case and whitespace included, because the quoted pattern must match the whole
     * value.
     */
    private int checkFSA(Feature f, TableInfo tableInfo, Map parameters)throws Exception{
        String fsaLeft = f.getAttribute(tableInfo.getColumnIndex(COLUMN_FSA_LEFT)).toString();
        String fsaRight = f.getAttribute(tableInfo.getColumnIndex(COLUMN_FSA_RIGHT)).toString();

    	String s = (String)parameters.get(PARAM_POSTAL_CODE);
		if(s == null || s.length() < 3){
			return CANT_MATCH;
		}

		String regex = Pattern.quote(s.substring(0, 3));
		if(Pattern.matches(regex, fsaRight) == false && Pattern.matches(regex, fsaLeft) == false){
	    	return NO_MATCH;
	    }
	    return MATCH;
    }



	/**
	 * Returns the address range state (ARI) of the requested civic number against the address ranges of the feature.
	 */
    private int computeAddressRangeIndice(Feature f, TableInfo tableInfo, Map parameters)throws Exception{
    	String s = (String)parameters.get(PARAM_CIVIC_NUMBER);
        // No civic number, or "0", gives ARI_IGNORE before any range column is read.
        if(s == null || s.length() == 0 || s.equals("0")) return ARI_IGNORE;
    	int civicCode = Integer.parseInt(s);

        int fromLeft =  Integer.parseInt(f.getAttribute(tableInfo.getColumnIndex(COLUMN_FROMLEFT)).toString());
        int toLeft =  Integer.parseInt(f.getAttribute(tableInfo.getColumnIndex(COLUMN_TOLEFT)).toString());
        int fromRight =  Integer.parseInt(f.getAttribute(tableInfo.getColumnIndex(COLUMN_FROMRIGHT)).toString());
        int toRight =  Integer.parseInt(f.getAttribute(tableInfo.getColumnIndex(COLUMN_TORIGHT)).toString());

        // A feature with no range on either side gets ARI_ADRESS_RANGE_INVALID whatever the
        // number.
        if(fromLeft == 0 && toLeft == 0 && fromRight == 0 && toRight == 0){
        	return ARI_ADRESS_RANGE_INVALID;
        }

        boolean even = ((civicCode % 2) == 0)?true:false;

        // A side qualifies when both bounds are non-zero and its upper bound shares the number's
        // parity; the number must then lie within from..to inclusive. Example: 125 against left
        // 101..199 gives ARI_ADRESS_RANGE_VALID.
        if(fromLeft != 0 && toLeft != 0 && (civicCode % 2 == toLeft % 2)){//same parity
        	if(fromLeft <= civicCode && civicCode <= toLeft)
        		return ARI_ADRESS_RANGE_VALID;
        }

        if(fromRight != 0 && toRight != 0 && (civicCode % 2 == toRight % 2)){//same parity
        	if(fromRight <= civicCode && civicCode <= toRight)
        		return ARI_ADRESS_RANGE_VALID;
        }

        // A parity-matching side with both bounds zero still places the address on that side, as
        // ARI_SIDE_ADRESS_RANGE_INVALID. Example: 124 with left 101..199 and right 0..0 returns it
        // from the right-side test.
        if(civicCode % 2 == toLeft % 2){
        	if(fromLeft == 0 && toLeft == 0){
        		//same parity and no address range for left side, must give a position on this side but need to mark the address as invalid (since the address is not valid)
        		return ARI_SIDE_ADRESS_RANGE_INVALID;
        	}
        }
        if(civicCode % 2 == toRight % 2){
        	if(fromRight == 0 && toRight == 0){
        		//same parity and no address range for right side, must give a position on this side but need to mark the address as invalid (since the address is not valid)
        		return ARI_SIDE_ADRESS_RANGE_INVALID;
        	}
        }

        // Reached when the parity-matching side has a range that excludes the number. Example: 201
        // with left 101..199 and right 100..200.
        return ARI_DO_NO_MATCH;
    }



	/**
	 * Find the location of the civicCode
	 * @return the interpolated point along the street, or the center of the street when the civic number can't be placed
	 * @throws Exception
	 */
    public DoublePoint getPointFromAddress(Feature f, TableInfo tableInfo, Map parameters)throws Exception{
    	double x;
    	double y;

    	int fromLeft =  Integer.parseInt(f.getAttribute(tableInfo.getColumnIndex(COLUMN_FROMLEFT)).toString());
    	int toLeft =  Integer.parseInt(f.getAttribute(tableInfo.getColumnIndex(COLUMN_TOLEFT)).toString());
    	int fromRight =  Integer.parseInt(f.getAttribute(tableInfo.getColumnIndex(COLUMN_FROMRIGHT)).toString());
    	int toRight =  Integer.parseInt(f.getAttribute(tableInfo.getColumnIndex(COLUMN_TORIGHT)).toString());

    	String s = (String)parameters.get(PARAM_CIVIC_NUMBER);
    	// A missing civic number becomes 0, which forces the bounding-box centre fallback below.
    	int civicNumber = Integer.parseInt((s==null || s.length() == 0)?"0":s);

    	// The left side is chosen only when the number shares FROMLEFT's parity and lies in the
    	// left range; otherwise the right range is used, with no parity check.
    	boolean left =  (civicNumber % 2 == fromLeft % 2)? fromLeft <= civicNumber && civicNumber <= toLeft : false;

    	int civicNumberMin = (left)? fromLeft:fromRight;
    	int civicNumberMax = (left)? toLeft:toRight;

    	VectorGeometry geom = ((VectorGeometry)f.getGeometry());

       	// Falls back to the centre of the geometry's bounding box when there is no number, when
       	// the chosen range is a single value, or when the number lies outside the right range;
       	// that centre is still transformed.
       	if(civicNumber == 0 ||
       		(left && (fromLeft == toLeft || civicNumber < fromLeft || civicNumber > toLeft)) ||
       		(!left && (fromRight == toRight || civicNumber < fromRight || civicNumber > toRight))){
       		DoublePoint point = geom.getBounds().center();
       	    getCoordTransform().forward(point);
       		return point;
       	}else{
	    	double dTotal = getTotalLength(geom);
	    	Iterator it = getLineSegmentIterator(geom);

	    	DoubleRect rect = null;
	    	// Fraction of the way through the range. Example: civic 150 in 100..200 gives 0.5, so
	    	// with a total length of 300 units the point lands 150 units along the line.
	    	double rn = ((double)civicNumber - (double)civicNumberMin)/((double)civicNumberMax - (double)civicNumberMin);//ratio
	    	double rd1 = 1; //from ratio
	    	double rd2 = 2; //to ratio
	    	double dAtBeginSegment= 0;
	    	double dAtEndSegment= 0;
	    	double dThisSegment = 0;
	    	x = 0;
	    	y = 0;

	    	// Walks the segments, accumulating length, until it reaches the one whose start and
	    	// end fractions bracket rn; rect holds that segment's start in xmin/ymin and its end
	    	// in xmax/ymax.
	    	while(it.hasNext()){
	    		rect = (DoubleRect)it.next();

	    		dThisSegment = getLength(rect);
	    		dAtEndSegment = dAtBeginSegment + dThisSegment;

	    		rd1 = dAtBeginSegment/dTotal;
	    		rd2 = dAtEndSegment/dTotal;

	    		if(rd1 <= rn && rn <= rd2){
		    		double dPoint = rn*dTotal;
		    		double dFromBeginSegment = dPoint-dAtBeginSegment;
			    	double dx = rect.xmax-rect.xmin;
			    	double dy = rect.ymax-rect.ymin;

			    	// Offset in coordinate units equal to 10 meters, measured on this segment.
			    	double distanceFromStreet = getDistanceFromStreet(mapJ, rect);

			    	//project onto street if segment has same x
			    	if(dx == 0){
			    		// Vertical segment: the sign follows the travel direction, so on an upward
			    		// segment the left side lies toward smaller x and the position moves up
			    		// from the start.
			    		double sign = (dy < 0)? -1 : 1;
			    		x = rect.xmin + ((left)?-distanceFromStreet:distanceFromStreet) * sign;
			    		y = rect.ymin + dFromBeginSegment * sign;
			    	}else{
			    		double m = dy/dx;
			    		double b = rect.ymin - (m * rect.xmin);


				    	// get the angle
				    	double theta1 = Math.atan2(rect.ymax-rect.ymin, rect.xmax-rect.xmin);

				        // calculate point along the line segment a give distance away
				        x = rect.xmin + dFromBeginSegment * Math.cos(theta1);
				        // Steps from the segment's start by the remaining distance along the
				        // segment's direction angle.
				        y = rect.ymin + dFromBeginSegment * Math.sin(theta1);

				        // offset perpendicular to the line, on its left or right side
				        double theta = theta1 + ((left)?Math.PI/2:-Math.PI/2);
				        // Turns 90 degrees counter-clockwise for the left side and clockwise for
				        // the right, then moves out by the street offset.
				        x = x + distanceFromStreet * Math.cos(theta);
				        y = y + distanceFromStreet * Math.sin(theta);
			    	}
			    	break;
	    		}

	    		dAtBeginSegment = dAtEndSegment;
	    	}
       	}

    	// If no segment brackets rn, x and y stay 0, and that origin is what gets transformed.
    	DoublePoint point = new DoublePoint(x, y);
        getCoordTransform().forward(point);
        return point;
    }

    /**
     * Take a DoubleRect, which is actually a line, and calculate its length in coordinate units,
     * then compare it with its length in meters and return the distance, in coordinate units,
     * that corresponds to 10 meters away from the line.
     * @param mapJ
     * @param rect
     * @return
     */
    public double getDistanceFromStreet(MapJ mapJ, DoubleRect rect){
    	double d = getLength(rect);
    	DoublePoint p1 = new DoublePoint(rect.xmin, rect.ymin);
    	DoublePoint p2 = new DoublePoint(rect.xmax, rect.ymax);
    	// Changes mapJ's distance unit for every later call as well.
    	mapJ.setDistanceUnits(LinearUnit.meter);
    	double distance = mapJ.cartesianDistance(p1, p2);
    	// Ten times the coordinate units per meter. Example: a segment 0.001 units long that
    	// measures 80 m gives 0.000125 units.
    	double x = (10 * d) / distance;

    	return x; // 10 meters towards the right|left from street line
    }

	/**
	 * Sum of straight segment lengths in coordinate units across every point list, read with a
	 * fresh segment iterator.
	 */
	public double getTotalLength(VectorGeometry geom)throws Exception{
    	Iterator it = getLineSegmentIterator(geom);
    	double length = 0;
        while(it.hasNext()){
        	DoubleRect rect = (DoubleRect)it.next();
        	length += getLength(rect);
        }
        return length;
	}

    /**
     * Euclidean length in coordinate units; the order of start and end does not matter.
     */
    public double getLength(DoubleRect rect){
    	double dSquare = (rect.xmax - rect.xmin) * (rect.xmax - rect.xmin) + ((rect.ymax - rect.ymin) * (rect.ymax - rect.ymin));
    	return Math.sqrt(dSquare);
    }

	/**
	 * Returns an iterator of DoubleRect that represent the lineSegments of the VectorGeometry edge.
	 * Each DoubleRect in the list can be of the following types: xmax=xmin, ymax=ymin, xmax!=xmin, ymax != ymin
	 */
	public Iterator getLineSegmentIterator(final VectorGeometry line)throws Exception{
    	// One DoubleRect is reused for every segment, so each value returned by next is
    	// overwritten by the following pull; callers must read it before advancing.
    	final DoubleRect rect = new DoubleRect();
    	// Rewinds before the field initializers below fetch the first point list.
    	line.rewind();

    	Iterator it = new Iterator(){
	    	int listIndex = 0;
	    	int pointIndex = 0;//1 is the 2nd point
	    	final int pointListCount = line.getPointListCount(); //number of edge point array
	    	// The iterator is exhausted once this becomes null.
	    	PointList pointList = line.getNextPointList();
	    	int pointCount = pointList.getPointCount();
	    	double[] coords = null;
			// True when the current rect has been handed out and the next pull must advance; false
			// while a pulled segment waits for next.
			boolean consumed = true;

			private void pull(){
				if(consumed == false) return;
				try{
					// At the last point of a list, the iterator moves to the next list, so a list
					// of n points yields n-1 segments. Example: points A, B, C give A-B, then B-C.
					if(pointIndex == pointList.getPointCount()-1){
						pointList = line.getNextPointList();
	    		    	coords = null;
	    		    	pointIndex = 0;
						listIndex++;
						// End of the geometry: rect is left unchanged.
						if(pointList == null) return;
					}
					if(coords == null){
						// Points arrive as interleaved x,y pairs and are read once per list.
						coords = new double[pointList.getPointCount() * 2];
		    	    	pointList.getNextPoints(coords, 0, pointList.getPointCount());
					}
	    	    }catch(Exception e){
	    	    	log.error("", e);
				}finally{
					consumed = false;
				}

		    	// The segment runs from point pointIndex to pointIndex+1 and keeps its direction.
		    	rect.xmin = coords[pointIndex*2];
		    	rect.ymin = coords[pointIndex*2 + 1];
		    	pointIndex++;
		    	rect.xmax = coords[pointIndex*2];
		    	rect.ymax = coords[pointIndex*2 + 1];
		    	log.debug("rect=" + rect.toString());
		    }


	        @Override
	        public boolean hasNext() {
	        	// pull does nothing while a segment is waiting, so repeated hasNext calls do not
	        	// skip segments.
	        	pull();
	           	return pointList != null;
	        }

	        @Override
	        public Object next() throws NoSuchElementException{
	        	if(pointList == null) throw new NoSuchElementException();
				try{
					// next also pulls, so it works without a prior hasNext.
					pull();
	    	    }catch(Exception e){
	    	    	log.error("", e);
				}
				consumed = true;
				return rect;
	        }

	        @Override
	        public void remove() throws UnsupportedOperationException{
	        	throw new UnsupportedOperationException();
	        }
    	};

    	return it;
	}
}
