/*
 * Walks each table layer of a workspace's geoset, reads all features of the matching feature layer
 * using a fixed list of column names, and logs every attribute as column=value at debug level.
 * main prints the first of those names, "Column1".
 */
package com.obbelio.map.search.lucene;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Tester
{
    /**
     * Logs under the Indexer class's category, so this output follows Indexer's log settings.
     */
    private static final Log log = LogFactory.getLog( Indexer.class );

    protected void test() throws Exception
    {
        MapWrapper mapWrapper = getMapWrapper();
        MapJ mapj = mapWrapper.getMapJ();

        Workspace workspace = mapWrapper.getWorkspace();
        Geoset geoset = workspace.getGeoset();

        LayerInterface li = null;
        for ( int i = 0; i < geoset.size(); i++ )
        {
            li = geoset.layerAt( i );
            // Only TableLayer entries are read. Each one's feature layer is looked up in the map's
            // layers by the same layer id.
            if ( li instanceof TableLayer )
            {
                FeatureLayer fLayer = ( FeatureLayer ) mapj.getLayers().get( li.getLayerID() );
                TableInfo ti = fLayer.getTableInfo();
                List cols = getAllColumnsNames( ti );
                FeatureSet fs = fLayer.searchAll( cols, QueryParams.EMPTY_PARAMS );

                Feature feature = null;
                try
                {
                    // getNextFeature returns null once the set is exhausted; dispose in the
                    // finally block releases the set even if reading fails.
                    while ( ( feature = fs.getNextFeature() ) != null )
                    {
                        for ( int j = 0; j < feature.getAttributeCount(); j++ )
                        {
                            // Columns and attributes are paired by position, so a feature with
                            // more than four attributes makes cols.get throw
                            // IndexOutOfBoundsException.
                            log.debug( cols.get( j ) + "=" +  feature.getAttribute( j ).getString() );
                        }
                    }
                }
                finally
                {
                    fs.dispose();
                }
            }
        }
    }

    public static void main(String[] args) throws IOException
    {
        Tester tester = new Tester();
        List<String> columnNames = tester.getAllColumnsNames(null);
        System.out.println(columnNames.get(0));
    }
    private MapWrapper getMapWrapper()
    {
        throw new UnsupportedOperationException( "Not yet implemented" );
    }

    /**
     * Ignores its argument and returns the same four names as a fixed-size list, so main can pass
     * null.
     */
    private List getAllColumnsNames(TableInfo ti) {
    	String[] columnNames = {"Column1", "Column2", "Column3", "Column4"};
		return Arrays.asList(columnNames);
	}
}
