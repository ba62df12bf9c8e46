/*
 * Finds places whose stored names contain a given city string and returns up to 20 of them as a
 * DOM location set. On first use, initNameTable opens the file named by the rule's Table path as a
 * map layer, loads every name into a sorted set and keeps a converted copy of each name for
 * matching. locate trims the city parameter and asks match for names whose converted form contains
 * the converted input. For each such name it searches the layer, builds a Location from the
 * feature's centre and zoom, and stores the set in the context under the rule name. The MapJ
 * instance, the layer and both name tables are shared by all calls on one instance.
 */
package com.obbelio.locate;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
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
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.File;
import java.util.HashMap;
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

/**
 * This is a simple implementation of locating using city names.
 * 
 * 
 * 
 * 
 */
public class LocateByCity extends AbstractRule
{

    private static final Log log = LogFactory.getLog( LocateByCity.class );

    static final String DSN_CITY = "city";

    static final String PARAM_CITY = "city";

    static final String COORDSYS = "Earth Projection 1, 0";

    static final String MSG_NO_NAME_FOUND = "no names found at initialization";

    static final int TOO_MANY_MATCH_THRESHOLD = 10; // TODO: make as a parameter?

    /**
     * Name of the attribute column, read from the fieldName parameter; it is the only column
     * requested in searches and the one read back from each feature.
     */
    String COLUMN_NAME;

    /**
     * Column list passed to both layer searches; the constructor adds COLUMN_NAME as its only
     * entry.
     */
    final Vector COLUMNS = new Vector(); // we currently only need the

    // the name column
    final MapJ mapJ = new MapJ();// handles all locates by city name: A

    // potential memory consumer

    final Set nameSet =
        new TreeSet(); // we load the complete city name list here,

    // the load search is fast - so if slower - change to local
    // temporaries

    FeatureLayer layer;

    // converted form of each stored name, used for matching
    final Map plainNames = new HashMap();

    /**
     * Query settings for the per-name searches in locate: geometry is fetched because getPoint and
     * getZoom need it, while labels, renditions and rasters are not. The field is static, so every
     * instance's constructor sets the same object.
     */
    static final QueryParams QP_DEFAULT =
        new QueryParams( QueryParams.EMPTY_PARAMS );

    /**
     * The same conversion is applied to stored names and to the user's input, so match compares
     * their converted forms.
     */
    final RegExBaseNormalizer convertAccent = new RegExBaseNormalizer(
        "ConvertAccentRegExMap" );

    public LocateByCity(Node rule) throws Exception
    {
        super( rule );
        // Runs after super has copied the rule configuration, because getParameter searches that
        // copied document.
        COLUMN_NAME = getParameter( "fieldName" );
        COLUMNS.add( COLUMN_NAME );
        QP_DEFAULT.setGeometry( true );
        QP_DEFAULT.setLabelPoint( false );
        QP_DEFAULT.setLabelRendition( false );
        QP_DEFAULT.setRaster( false );
        QP_DEFAULT.setRendition( false );
        QP_DEFAULT.setSearchType( SearchType.entire );
    }

    /**
     * Finds all locations with the the search pattern in city parameter 
     * in them. Currently it does a partial match and presents only
     * the first 20 hits.
     */

    public Document locate( Map parameters, Map context )
        throws Exception
    {
        // Makes sure the layer and name set exist before match and searchByAttribute use them.
        initNameTable();

        // Names already emitted; this set removes duplicates across searches and also caps the
        // output at 20.
        final Set results = new TreeSet(); // names already added

        String namePattern = (String) parameters.get( PARAM_CITY );
        if( namePattern == null || namePattern.length() == 0 ) { return null; }
        namePattern = namePattern.trim();

        Iterator names = match( namePattern );

        LocationSet locationSet = null;

        // Stops after 20 distinct names even if more match; the inner loop checks the same limit,
        // so one name with many features cannot push past it.
        while( names.hasNext() && results.size() < 20 )
        {
            String name = (String) names.next();

            // attribute type 7 holds a string value
            Attribute attribute = new Attribute( 7 );
            attribute.set( name );
            // Finds every feature whose name column equals the matched name exactly, with
            // geometry, because several features can share one name.
            FeatureSet fs =
                layer.searchByAttribute(
                                         COLUMNS,
                                         COLUMN_NAME,
                                         attribute,
                                         QP_DEFAULT );

            try
            {

                Feature f = null;
                // The column index is looked up by name from the result's table info rather than
                // assumed.
                TableInfo tableInfo = fs.getTableInfo();

                while( ( f = fs.getNextFeature() ) != null
                    && results.size() < 20 )
                {

                    String addressComplete =
                        f
                            .getAttribute(
                                           tableInfo
                                               .getColumnIndex( COLUMN_NAME ) )
                            .toString();

                    // Only the first feature for each name produces a location.
                    if( results.contains( addressComplete ) )
                    {
                        // skip duplicates
                        continue;
                    }

                    results.add( addressComplete );
                    // The location point is the centre of the feature's bounding rectangle.
                    DoublePoint point = getPoint( f );

                    Location location =
                        Location.create(
                                         Location.ADDRESS,
                                         addressComplete,
                                         point.x,
                                         point.y,
                                         COORDSYS );
                    location
                        .addAttribute(
                                       Location.MUNICIPALITY,
                                       addressComplete );
                    StringTokenizer zoom =
                        new StringTokenizer(
                                             getParameter( "preferredZoom" ),
                                             " " );
                    // The unit abbreviation is read after getZoom has set the map's distance units
                    // from preferredZoom, so the zoom value and its unit agree.
                    location.setZoom(
                                      getZoom( f ),
                                      mapJ.getDistanceUnits().getAbbreviation() );
                    // The set is created on the first location and registered in the context at
                    // once, so the context gets no entry when nothing is found.
                    if( locationSet == null )
                    {
                        locationSet = new LocationSet();
                        locationSet.setRule( getName() );
                        context.put( getName(), locationSet );
                    }
                    locationSet.addLocation( location );
                }
            }
            catch ( Exception e )
            {
                // A failure while reading one name's features is logged and the outer loop moves
                // on to the next name; the finally still disposes the feature set.
                log.error( e );
            }

            finally
            {
                fs.dispose();
            }
        }

        if( locationSet != null ) { return locationSet.toDOM(); }

        return null;
    }

    /**
     * Returns an iterator of all the strings in the name set that match the
     * input string.
     * 
     * @param inputString
     * @return an iteration of all matching names
     * @throws Exception
     */
    public Iterator match(final String inputString) throws Exception
    {

        // Also loads the table here because match is public and may be called without locate.
        initNameTable();

        final Iterator it = nameSet.iterator();

        // The input is converted the same way as the stored names, so both sides of the comparison
        // use the same form.
        final String namePlain = convertAccent.normalize( inputString );

        // Pattern.quote makes regex characters in the input match literally; the \D* on each side
        // lets the input appear anywhere in the name as long as the rest has no digits, so with
        // case ignored "san" matches "Pasano".
        final String s = "\\D*" + Pattern.quote( namePlain ) + "\\D*"; //simulates SQL "contain"
                                                        // operator
        final Pattern pattern = Pattern.compile( s, Pattern.CASE_INSENSITIVE );

        // Lazy iterator over the sorted name set: hasNext and next both call peek, which advances
        // the shared underlying iterator to the next matching name and caches it in match until
        // next hands it out.
        return new Iterator()
        {
            String match = null;

            public boolean hasNext()
            {
                peek();
                return match != null;
            }

            void peek()
            {
                // A cached match is kept, so repeated hasNext calls do not skip names.
                if( match != null || !it.hasNext() ) return;
                while( it.hasNext() )
                {
                    String s = (String) it.next();
                    // plainNames is filled together with nameSet in initNameTable, so every name
                    // has a converted form to test.
                    Matcher matcher = pattern.matcher( (String) plainNames.get( s ) );
                    if( matcher.matches() )
                    {
                        match = s;
                        return;
                    }
                }
            }

            public Object next() throws NoSuchElementException
            {
                peek();
                if( match == null ) throw new NoSuchElementException();
                try
                {
                    return match;
                }
                finally
                {
                    // Clearing the cache in finally after the return value is taken means the next
                    // call fetches a new match.
                    match = null;
                }
            }

            public void remove() throws UnsupportedOperationException
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    private void initNameTable() throws Exception
    {

        // The table is loaded only while the set is empty.
        if( nameSet.size() > 0 ) return;

        // The parent directory of this path feeds the TAB data provider and the bare file name the
        // table descriptor.
        String pathname = getTableDataSource( DSN_CITY );

        File file = new File( pathname );

        mapJ.setDeviceBounds( new DoubleRect( 0, 0, 100, 100 ) ); // TODO
                                                                    // adjust
                                                                    // this if
                                                                    // graphics
                                                                    // are
                                                                    // needed
        Layers layers = mapJ.getLayers();

        DataProviderHelper dataProviderHelper =
            new TABDataProviderHelper( file.getParent() );

        DataProviderRef dataProviderRef =
            new LocalDataProviderRef( dataProviderHelper );
        TableDescHelper tableDescHelper = new TABTableDescHelper( file
            .getName() );
        // The layer is added to the shared MapJ under the name city and kept for the searches in
        // locate.
        layer =
            (FeatureLayer) layers.addLayer(
                                            dataProviderRef,
                                            tableDescHelper,
                                            DSN_CITY );

        final CoordSys city_coordsys = CoordSys.longLatDatumless; // TODO: hard

        // coded - does not
        // use a column
        // specified for coordsys
        // description.

        mapJ.setNumericCoordSys( city_coordsys );

        // This bulk load asks for the name column only, without geometry, which is all the name
        // set needs.
        QueryParams queryParams = new QueryParams( QueryParams.EMPTY_PARAMS );
        queryParams.setGeometry( false );
        queryParams.setLabelPoint( false );
        queryParams.setLabelRendition( false );
        queryParams.setRaster( false );
        queryParams.setRendition( false );
        queryParams.setSearchType( SearchType.partial );

        FeatureSet fs = null;

        try
        {
            // Searches all the records in the specified layer.

            fs = layer.searchAll( COLUMNS, queryParams );

            Feature feature = null;

            try
            {
                while( ( feature = fs.getNextFeature() ) != null )
                {
                    // Index 0 is the name because COLUMNS requests only that column.
                    String name = feature.getAttribute( 0 ).getString(); // TODO:
                    // make
                    // this
                    // more
                    // general

                    plainNames.put( name, convertAccent.normalize( name ) );

                    nameSet.add( name );

                }

            }
            catch ( Exception e )
            {
                throw e;
            }
            finally
            {
                if( fs != null )
                {
                    fs.dispose();
                }

                // Placed in finally, so an empty table raises the no-names message only after the
                // feature set is disposed.
                if( nameSet.size() < 1 )
                {
                    throw new Exception( MSG_NO_NAME_FOUND );
                }

            }
        }
        catch ( Exception e )
        {
            // Any failure, including an empty table, is replaced by an Exception whose message is
            // the rule name.
            throw new Exception( getName() );
        }
    }

    public DoublePoint getPoint( Feature f ) throws Exception
    {
        // The cast means features whose geometry is not a VectorGeometry fail here.
        VectorGeometry geom = (VectorGeometry) f.getGeometry();
        return geom.getBounds().center();
    }

    /*
     * Returns the zoom fitting the feature bounds, but never less than the
     * preferred zoom of this rule.
     */
    public String getZoom( Feature f ) throws Exception
    {
        // preferredZoom holds a value and a unit separated by a space, for example "20 km"; a
        // missing token keeps the default 20 or km, and a unit the factory rejects leaves the
        // map's units as they were.
        StringTokenizer st =
            new StringTokenizer( getParameter( "preferredZoom" ), " " );
        String defaultZoom = "20";
        try
        {
            defaultZoom = st.nextToken();
        }
        catch ( Exception e )
        {

        }

        String unit = "km";
        try
        {
            unit = st.nextToken();
        }
        catch ( Exception e )
        {

        }

        try
        {
            mapJ.setDistanceUnits( UnitFactory.createLinearUnit( unit ) );
        }
        catch ( Exception e )
        {

        }

        VectorGeometry geom = (VectorGeometry) f.getGeometry();

        // Fitting the map to the feature bounds makes MapJ compute the zoom that shows the whole
        // feature.
        mapJ.setBounds( geom.getBounds() );

        double candidateZoom = mapJ.getZoom();
        // A smaller zoom is raised to the preferred value and returned as its original text; a
        // larger one gets a 5% margin, so with preferred 20 a candidate of 40 gives 42.0.
        if( candidateZoom < Double.parseDouble( defaultZoom ) ) { return defaultZoom; }

        return "" + candidateZoom * 1.05;
    }

}
