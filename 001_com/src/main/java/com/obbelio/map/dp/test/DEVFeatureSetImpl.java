/*
 * Serves a fixed, in-memory set of test features through the FeatureSet interface. The count field
 * is the shared state: getNextFeature calls buildLineFeature, which returns one line feature while
 * count is 0, increments count, and returns null from then on. The set therefore holds one feature
 * and cannot be replayed, because rewind throws. The line geometry comes from builGMLGeometry,
 * which writes a small MultiLineString XML string and parses it with a SAX parser and GMLHandler.
 * buildPointFeature and buildRegionFeature follow the same count pattern, each yielding two
 * features.
 */
package com.obbelio.map.dp.test;

import com.obbelio.map.dp.dbgml.FeatureImpl;
import com.obbelio.map.dp.dbgml.GMLHandler;
import com.obbelio.map.dp.dbgml.VectorGeometryImpl;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

public class DEVFeatureSetImpl implements FeatureSet {

   private static Log log = LogFactory.getLog(DEVFeatureSetImpl.class);
   /**
    * Number of features already returned. The build methods compare it with 0 and 1 to choose the
    * next feature, and nothing in this class resets it.
    */
   int count = 0;
   
   public DEVFeatureSetImpl() {
   }

   public void dispose() throws Exception {
      log.trace("DEVFeatureSetImpl.dispose() : Not implemented.");
   }

   /**
    * The first call yields the line feature; every later call yields null, meaning no feature is
    * left.
    */
   public Feature getNextFeature() throws Exception {
      return buildLineFeature();
   }

   public Rendition getRendition() throws Exception {
      final String symbolStyle = "Symbol (58,16711680,18,\"MapInfo Cartographic\",0,0)";
      return RenditionFactory.createFromMapBasic(symbolStyle);
   }

   /**
    * Describes one column, AGE, with type code 6, in a table named DEVLineLayer with no coordinate
    * system. The column count is taken from names.length so it matches the arrays, and column
    * index 0 is the primary key.
    */
   public TableInfo getTableInfo() throws Exception {
      final String[] names = new String[] { "AGE" };
      final int[] types = new int[] { 6 };
      return new DEVTableInfoImpl(
         "DEVLineLayer", 
         null, 
         names, 
         types, 
         names.length, 
         new int[]{ 0 });
   }

   /**
    * Returns false to agree with rewind, which throws, so the features can be read only once.
    */
   public boolean isRewindable() {
      return false;
   }

   public void rewind() throws Exception {
      throw new RuntimeException("DEVFeatureSet.rewind() : Not implemented.");
   }

   /**
    * Yields point features keyed 0 and 1 at (100,200) and (200,200), holding values 10 and 24,
    * then null. Only the second has its own rendition; the first passes null.
    */
   private Feature buildPointFeature() throws Exception {

      // Create first of two point features.
      if(count == 0) {
         final Attribute[] v = new Attribute[]{ new Attribute(10) };
         final DEVFeatureImpl f = new DEVFeatureImpl(
            new PrimaryKey(new Attribute(0)), 
            new DEVPointGeometry(new DoublePoint(100, 200), null, null),
            v,
            null,
            null, 
            null);
         count++;
         return f;
      }       

      // Create second of two point features.
      else if(count == 1) {
         final String symbolStyle = "Symbol (35,12595200,24,\"MapInfo Symbols\",0,0)";
         final Attribute[] v = new Attribute[]{ new Attribute(24) };
         final DEVFeatureImpl f = new DEVFeatureImpl(
            new PrimaryKey(new Attribute(1)), 
            new DEVPointGeometry(new DoublePoint(200, 200), null, null),
            v,
            RenditionFactory.createFromMapBasic(symbolStyle),
            null, 
            null);
         count++;
         return f;
      }  

      // Only two point features exist in the map.
      return null;
   }   
   
   /**
    * While count is 0, returns a FeatureImpl with attribute value 30, primary key 2, the parsed
    * GML geometry and a pen-style rendition, then increments count so the next call returns null.
    */
   private Feature buildLineFeature() throws Exception {

      // Create the line feature.
      if(count == 0) {
         final String lineStyle = "Pen (2,26,128)"; 
         final Attribute[] v = new Attribute[]{ new Attribute(30) };
         Feature f = new FeatureImpl(
            v,
            new PrimaryKey(new Attribute(2)), 
            builGMLGeometry(),
            RenditionFactory.createFromMapBasic(lineStyle),
            null); 
         new DEVFeatureImpl(
            new PrimaryKey(new Attribute(2)), 
            builGMLGeometry(),
            v,
            RenditionFactory.createFromMapBasic(lineStyle),
            null, 
            null);
         count++; 
         return f;
      }  

      // Only one line feature exists in the map.
      return null;
   }
   
   /**
    * Yields regions keyed 0 and 1, each with one integer and two string attributes and the same
    * brush and pen style. Both use the no-argument DEVRegionGeometry, so their point lists are
    * empty.
    */
   private Feature buildRegionFeature() throws Exception {

      // Create first region feature.
      if(count == 0) {
         final String regionStyle = "Brush (2,16765136,16777215) Pen (2,9,9437184)"; 
         final Attribute[] v = new Attribute[]{ 
            new Attribute(0),
            new Attribute("Gary"),
            new Attribute("30")
         };
         final DEVFeatureImpl f = new DEVFeatureImpl(
            new PrimaryKey(new Attribute(0)), 
            new DEVRegionGeometry(),
            v,
            RenditionFactory.createFromMapBasic(regionStyle),
            null, 
            null);
         count++;
         return f;
      }  
         
      // Create second region feature.
      else if(count == 1) {
         final String regionStyle = "Brush (2,16765136,16777215) Pen (2,9,9437184)"; 
         final Attribute[] v = new Attribute[]{ 
            new Attribute(1),
            new Attribute("Tito"),
            new Attribute("18")
         };
         final DEVFeatureImpl f = new DEVFeatureImpl(
            new PrimaryKey(new Attribute(1)), 
            new DEVRegionGeometry(),
            v,
            RenditionFactory.createFromMapBasic(regionStyle),
            null, 
            null);
         count++;
         return f;
      }  

      // Only two region features exist in the map.
      return null;
   }

   /**
    * Builds a MultiLineString of two LineStringMember parts, with two and three coordinates, as an
    * XML string and parses it. The GMLHandler is given a CoordTransform whose source and target
    * are the same datumless long/lat system.
    */
   private Geometry builGMLGeometry() throws Exception 
   {
      final StringBuffer sb = new StringBuffer();
      sb.append("<MultiLineString>");
         sb.append("<LineStringMember>");
            sb.append("<LineString>");
               sb.append("<coord><X>10</X><Y>250</Y></coord>");
               sb.append("<coord><X>100</X><Y>150</Y></coord>");
            sb.append("</LineString>");
         sb.append("</LineStringMember>");
         sb.append("<LineStringMember>");
            sb.append("<LineString>");
               sb.append("<coord><X>75</X><Y>75</Y></coord>");
               sb.append("<coord><X>150</X><Y>150</Y></coord>");
               sb.append("<coord><X>350</X><Y>350</Y></coord>");
            sb.append("</LineString>");
         sb.append("</LineStringMember>");
      sb.append("</MultiLineString>");
      final String gml = sb.toString();
      final SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      final SAXParser saxParser = spf.newSAXParser();
      final GMLHandler handler = new GMLHandler(new CoordTransform(CoordSys.longLatDatumless, CoordSys.longLatDatumless));
      final Reader reader = new StringReader(gml);
      // The handler collects the geometry while parsing, so getGeometry is read only after parse
      // returns. The cast fails if the handler yields any other geometry type.
      saxParser.parse(new InputSource(reader), handler); 
      return (VectorGeometryImpl)handler.getGeometry();
   }
}
