/*
 * SAX handler that turns simple MultiLineString XML into a DEVLineGeometry. Text read inside X or
 * Y elements is queued in coords. At each LineStringMember end tag the queued strings are taken in
 * X,Y pairs as DoublePoints, stored as one list in pointList, and coords starts afresh.
 * getGeometry wraps every collected list, so it is called after parsing.
 */
package com.obbelio.map.dp.test;

import com.zalberio.dp.Geometry;
import com.zalberio.util.DoublePoint;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DEVGMLHandler extends DefaultHandler{

   private static Log log = LogFactory.getLog(DEVGMLHandler.class);
   
   private boolean   isCoord  = false;
   private List pointList = new LinkedList();
   private List coords = new LinkedList();

   public void startElement(String uri, String local, String qName, Attributes atts) 
   {
      // Names are compared upper-cased, so lower-case x and y match too; every end tag clears the
      // flag again.
      if (qName.toUpperCase().equals("X") || qName.toUpperCase().equals("Y")) 
      {
         isCoord = true;
      }
   }

   public void characters(char[] ch, int start, int length) throws SAXException 
   {
      if (isCoord) 
      {
         String coord = new String(ch, start, length);
         coords.add(coord);
      }
   }

   public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
   {
      isCoord = false;
      if (qName.equals("LineStringMember")) 
      {
         List list = new LinkedList();
         // Entries alternate X then Y, so <X>10</X><Y>250</Y> becomes DoublePoint(10,250).
         for(int i = 0; i < coords.size(); i +=2)
         {
            String x_ = (String)coords.get(i);
            String y_ = (String)coords.get(i+1);
            log.debug("(" + x_ + "," + y_ + ")");
            list.add(new DoublePoint((new Double(x_)).doubleValue(),(new Double(y_)).doubleValue()));
         }
         pointList.add(list);
         coords = new LinkedList();
      }
   }

   public Geometry getGeometry() 
   {
      return new DEVLineGeometry(pointList);  
   }
}
