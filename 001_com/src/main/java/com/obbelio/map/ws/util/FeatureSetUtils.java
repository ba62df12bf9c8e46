/*
 * Converts between FeatureSet objects and an XML form of them. createFeatureSetXML drives a
 * FeatureSetXMLWriter as a SAX source into an identity TransformerHandler and returns the text
 * without its XML declaration. createFeatureSet reads XML into DigesterMIFeatureSet objects using
 * Digester rules loaded from the classpath. It then builds a TableInfoImpl and one FeatureImpl per
 * parsed feature, with geometry from getGeometry and primary keys from attribute positions. The
 * remaining static helpers map primary-key names to column indexes, build keys from names, and
 * read column types.
 */
package com.obbelio.map.ws.util;

import com.obbelio.map.ws.util.digester.DigesterGeometry;
import com.obbelio.map.ws.util.digester.DigesterMIFeature;
import com.obbelio.map.ws.util.digester.DigesterMIFeatureSet;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.LinkedList;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

public class FeatureSetUtils {

	  private static final Log log = LogFactory.getLog(FeatureSetUtils.class);
	private static String rulesPath = "com/obbelio/map/ws/util/digester/featureset-xmlrules.xml";


	public static String createFeatureSetXML(FeatureSet featureSet, TableInfo ti) throws Exception{
	    String result;
	    StringWriter sw = new StringWriter();
	    try{
	        StreamResult sr = new StreamResult(sw);
	        FeatureSetXMLWriter xmlWriter;
	        SAXTransformerFactory saxTransFact = (SAXTransformerFactory)
	            TransformerFactory.newInstance();
	        TransformerHandler transHand = saxTransFact.newTransformerHandler();
	        // The identity handler writes whatever SAX events the writer sends to it into sw.
	        transHand.setResult(sr);
	        xmlWriter = new FeatureSetXMLWriter(featureSet, ti);
	        xmlWriter.setContentHandler(transHand);
	        xmlWriter.parse((InputSource)null);
	    }finally{
	      sw.close();
	    }
	    result = sw.getBuffer().toString();
	    // For "<?xml version=\"1.0\"?>\n<x/>", the text after "?>" is kept and trimmed, which
	    // gives "<x/>".
	    if(result!=null && result.startsWith("<?")){
	      result = result.substring(result.indexOf("?>")+2,result.length()).trim();
	    }
	    return result;
	}

	  /**
	   * Every exception, including a missing rules file, is logged and thrown on to the caller.
	   */
	  public static FeatureSet createFeatureSet(String xmlFeatureSet, Rendition featureRendition, Rendition labelRendition) throws Exception
	  {
	    FeatureSetImpl fs = new FeatureSetImpl();
	    StringReader sr = new StringReader(xmlFeatureSet);
	    DigesterMIFeatureSet digested = null;
	    try{
	        // The rules file is looked up from the classpath root through the class loader of
	        // DigesterMIFeatureSet.
	        URL url = DigesterMIFeatureSet.class.getClassLoader().getResource(rulesPath);
	        if (url == null) {
	          throw new RuntimeException("Rules file for Digester not found at <"+rulesPath+">");
	        }
	        Digester d = DigesterLoader.createDigester(url);
	        // incoming XML must not resolve external entities
	        d.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        d.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        // The root object built by the rules must be a DigesterMIFeatureSet, or this cast
	        // throws.
	        digested = (DigesterMIFeatureSet) d.parse(sr);
	        String[] pks = digested.getPrimaryKeys();
	        CoordSys coordSys = digested.getCoordSys();
	        // The column count is the number of parsed attributes. The key positions are found by
	        // matching the key names against the column names.
	        TableInfoImpl tableInfo = new TableInfoImpl( digested.getName(), coordSys,
	            digested.getColumnsName(), digested.getColumnsType(),
	            digested.attributes.size(), getPkPosition(pks, digested.getColumnsName()),false);
	        fs.setRendition(featureRendition);
	        fs.setTableInfo(tableInfo);
	        LinkedList feats = digested.getFeatures();
	        DigesterMIFeature feat = null;
	        GeometryImpl geometry = null;
	        Attribute[] addatributes = null;
	        for(int i = 0; i < feats.size(); i++){
	          feat = (DigesterMIFeature)feats.get(i);
	          geometry = getGeometry(feat.getGeometryList(),coordSys);
	          addatributes = feat.getMIAttributes();
	          // The key for each feature uses the parser's own key positions
	          // (getPrimaryKeysPositions), not the positions computed for the TableInfo.
	          fs.addFeature(new FeatureImpl(getPrimaryKey(addatributes, digested.getPrimaryKeysPositions()),
	              geometry, addatributes,
	              featureRendition, labelRendition, null));
	        }
	   }catch(Exception e){
	        // The error is logged and then rethrown, and the finally block still closes the
	        // reader.
	        log.error("createFeatureSet error: "+e.getMessage(), e);
	        throw e;
	    }finally{
	      sr.close();
	      digested = null;
	    }
	    return fs;
	  }

	  // geometry types: 1 = point, 2 = line, 3 = region
	  private static GeometryImpl getGeometry(LinkedList geometries, CoordSys coordSys) throws Exception
	  {
	    // An empty list gives a null geometry. The geometry kind comes from the type of the last
	    // entry, so every entry is expected to have the same type.
	    if(geometries.size()==0) return null;
	    DigesterGeometry geometry = null;
	    PointListImpl pls[] = new PointListImpl[geometries.size()];
	    DoublePoint dp = null;
	    int geo_type = -1;
	    for(int i = 0; i < geometries.size(); i++){
	      geometry = (DigesterGeometry)geometries.get(i);
	      geo_type = geometry.getType();
	      if(geo_type == Geometry.TYPE_POINT){
	        // Only the first two values of the point's array are used. A later point entry
	        // overwrites an earlier one, and point entries leave their pls slot null.
	        dp = new DoublePoint(geometry.getPoints()[0], geometry.getPoints()[1]);
	      }else{
	        pls[i] = new PointListImpl(geometry.getPoints());
	      }
	    }
	    GeometryImpl geometryObj = null;
	    // For example, two line entries give a pls of length 2 and a TYPE_LINE VectorGeometryImpl
	    // with two point lists.
	    if(geo_type == Geometry.TYPE_REGION){
	      geometryObj = new VectorGeometryImpl(geo_type, coordSys, pls);
	    }else if(geo_type == Geometry.TYPE_LINE){
	      geometryObj = new VectorGeometryImpl(geo_type, coordSys, pls);
	    }else if(geo_type == Geometry.TYPE_POINT){
	      geometryObj = new PointGeometryImpl(dp, coordSys);
	    }else{
	      // Any type other than region, line or point is rejected.
	      throw new Exception("Bad geometry type ("+geo_type+")");
	    }
	    return geometryObj;
	  }

	  private static PrimaryKey getPrimaryKey(Attribute[] attributes, int[] pkPos){
	    // Null or empty positions give no key. Otherwise each position indexes into the feature's
	    // attribute array, in key order.
	    if(pkPos == null || pkPos.length == 0) return null;
	    Attribute[] pks = new Attribute[pkPos.length];
	    for(int i = 0; i < pkPos.length; i++){
	      pks[i] = attributes[pkPos[i]];
	    }
	    return new PrimaryKey(pks);
	  }

	  private static int[] getPkPosition(String[] pkNames, String[] columnNames){
	    // For names {"ID"} and columns {"NAME","ID"}, the result is {1}. A name that matches no
	    // column keeps the default 0, and a repeated column name gives its last index.
	    int[] pkPos = new int[pkNames.length];
	    for(int i = 0; i < pkNames.length; i++){
	      for(int j = 0; j < columnNames.length; j++){
	        if(pkNames[i].equals(columnNames[j])){
	          pkPos[i] = j;
	        }
	      }
	    }
	    return pkPos;
	  }

	  public static PrimaryKey createPrimaryKey(String[] pks){
	    // Each name becomes one Attribute, in the same order as the names given.
	    Attribute[] atts = new Attribute[pks.length];
	    for(int i = 0; i < pks.length; i++){
	      atts[i] = new Attribute(pks[i]);
	    }
	    return new PrimaryKey(atts);
	  }

	  public static int[] getColumnTypes(FeatureSet fs){
		  try {
			// For a table with 3 columns, this returns an array of 3 type codes. Any exception is
			// logged and gives null instead of an array.
			int count = fs.getTableInfo().getColumnCount();
			int[] types = new int[count];
			for (int i=0; i<count; i++) {
					types[i] = fs.getTableInfo().getColumnType(i);
			}
			return types;
		 } catch (Exception e) {
			log.error("Unable to getColumnTypes",e);
			return null;
		}
	  }

}
