/*
 * Builds KML markup as plain strings for a map web service, with static methods that each return
 * one fragment: document headers and closers, shared styles, point, line and polygon placemarks,
 * network links, a generated circle and a ground overlay. No state is shared; every method fills
 * its own buffer. A caller joins fragments in document order and must pair the opener with its
 * closer: getKmlHeader(String) opens kml and Document and is closed by getKmlFooter, while
 * getKmlHeader() opens only kml and is closed by getKmlEnd. Text inside CDATA sections passes
 * through cdata, and names in plain elements are XML-escaped.
 */
package com.obbelio.map.ws.util.kml;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class KMLUtils {

	/**
	 * Opens both kml and Document and puts the name in a CDATA section, so the matching closer is
	 * getKmlFooter.
	 */
	public static String getKmlHeader(String name) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buffer.append("<kml xmlns=\"http://earth.google.com/kml/2.1\">\n");
		buffer.append("<Document>\n");
		buffer.append("<name><![CDATA[" + cdata(name) + "]]></name>\n");
		return buffer.toString();
	}

	/**
	 * Opens only the kml element, with no Document, so the matching closer is getKmlEnd.
	 */
	public static String getKmlHeader() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buffer.append("<kml xmlns=\"http://earth.google.com/kml/2.1\">\n");
		return buffer.toString();
	}
	
	/**
	 * The id redPoly is what getKmlPlaceMarkPolygon points to with "#redPoly", so this style must
	 * be written into the same document as those polygons.
	 */
	public static String getKmlPolyStyle() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<Style id=\"redPoly\">\n"+
				"<LineStyle>\n"+
				"<width>3</width>\n"+
				"</LineStyle>"+
						"<PolyStyle>"+
						"<color>7fff4000</color>"+
						"</PolyStyle></Style>\n");
		return buffer.toString();
	}
	
	/**
	 * A style without an id, meant to sit inside a container; checkHideChildren makes a KML client
	 * list the container as one checkable item without showing its children.
	 */
	public static String getKmlLockedFolderStyle() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<Style><ListStyle><listItemType>checkHideChildren</listItemType><bgColor>00ffffff</bgColor><maxSnippetLines>2</maxSnippetLines>"+
			    "</ListStyle></Style>");
		return buffer.toString();
	}
	
	/**
	 * Writes two named styles in one fragment, which placemarks can select with styleUrl
	 * "#redLine" or "#blueLine".
	 */
	public static String getKmlLineStyle() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<Style id=\"redLine\"><LineStyle><color>ff0000aa</color>"+
			    "<width>3</width></LineStyle></Style>");
		
		buffer.append("<Style id=\"blueLine\"><LineStyle><color>ffff0000</color>"+
			    "<width>3</width></LineStyle></Style>");
		return buffer.toString();
	}
	
	

	public static String getKmlFooter() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("</Document>\n" + "</kml>");
		return buffer.toString();
	}
	
	public static String getKmlEnd() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("</kml>");
		return buffer.toString();
	}

	/**
	 * Color and id are written exactly as given, so color must already be a KML hex color string;
	 * placemarks refer to this style with "#" followed by the id.
	 */
	public static String getKmlLineStyle(String id,String color,int width) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<Style id=\"" + id + "\">\n"
				+ "<LineStyle>\n");

		buffer.append("<color>" + color + "</color>\n");
		buffer.append("<width>" + width + "</width>\n");

		buffer.append("</LineStyle>\n" + "</Style>\n");
		return buffer.toString();
	}

	/**
	 * The label color has a zero alpha byte, so the placemark name is not drawn on the map, though
	 * it still shows in the list.
	 */
	public static String getKmlPlaceMarkPoint(PlaceMarkPoint poi,boolean url) {
		StringBuffer buffer = new StringBuffer();

		buffer.append("<Placemark>\n");
		 buffer.append("<Style>\n");
		    buffer.append("<LabelStyle><color>00ffffff</color></LabelStyle>\n");
		    buffer.append("<IconStyle>\n");
		      buffer.append("<scale>1.0</scale>\n");
		      buffer.append("<Icon>\n");
		        buffer.append("<href>" + poi.getIconStyleHref() + "</href>\n");
		      buffer.append("</Icon>\n");
		    buffer.append("</IconStyle>\n");
		  buffer.append("</Style>\n");
		buffer.append("<name><![CDATA[" + cdata(poi.getName()) + "]]></name>\n");

		buffer.append("<Snippet><![CDATA[" + cdata(poi.getSnipet()) + "]]></Snippet>\n");
		// When url is true, the description is taken to be a URL and replaced by the HTML page
		// from getUrlDescription, which opens that URL.
		if(!url){
		buffer.append("<description><![CDATA[" + cdata(poi.getDescription())+ "]]></description>\n");
		}else{
			buffer.append("<description><![CDATA[" + cdata(getUrlDescription(poi.getDescription()))+ "]]></description>\n");	
		}
		buffer.append("<Point>\n");
		// KML orders coordinates longitude first, then latitude; no altitude is written.
		buffer.append("<coordinates>" + poi.getLongitude() + ","
				+ poi.getLatitude() + "</coordinates>\n");

		buffer.append("</Point>\n");
		buffer.append("</Placemark>\n");
		return buffer.toString();
	}

	/**
	 * Same as the other point placemark, but adds an icon hot spot and always writes the
	 * description as given.
	 */
	public static String getKmlPlaceMarkPoint(PlaceMarkPoint poi,int x,int y) {
		StringBuffer buffer = new StringBuffer();

		buffer.append("<Placemark>\n");
		 buffer.append("<Style>\n");
		    buffer.append("<LabelStyle><color>00ffffff</color></LabelStyle>\n");
		    buffer.append("<IconStyle>\n");
		      buffer.append("<scale>1.0</scale>\n");
		      buffer.append("<Icon>\n");
		        buffer.append("<href>" + poi.getIconStyleHref() + "</href>\n");
		      buffer.append("</Icon>\n");
		        // The hot spot is the icon pixel placed on the point, counted in pixels from the
		        // icon's lower-left corner.
		        buffer.append("<hotSpot x=\"" + x + "\"  y=\""+y +"\" xunits=\"pixels\" yunits=\"pixels\"/>\n");
		    buffer.append("</IconStyle>\n");
		  buffer.append("</Style>\n");
		buffer.append("<name><![CDATA[" + cdata(poi.getName()) + "]]></name>\n");

		buffer.append("<Snippet><![CDATA[" + cdata(poi.getSnipet()) + "]]></Snippet>\n");
		buffer.append("<description><![CDATA[" + cdata(poi.getDescription())+ "]]></description>\n");
		buffer.append("<Point>\n");
		buffer.append("<coordinates>" + poi.getLongitude() + ","
				+ poi.getLatitude() + "</coordinates>\n");

		buffer.append("</Point>\n");
		buffer.append("</Placemark>\n");
		return buffer.toString();
	}
	/**
	 * 
	 * @param poiMap
	 *            Map des POI Category - Poi de cette category
	 * @return String KML
	 */
	public static String getKmlFromPois(
			HashMap<String, List<PlaceMarkPoint>> poiMap,boolean url) {
		// Concatenates the placemarks of every list in the map's iteration order, which a HashMap
		// does not fix; the category keys are not written, an empty map yields an empty string,
		// and the result still needs a header and footer.
		StringBuffer buffer = new StringBuffer();
		Set set = poiMap.entrySet();
		Iterator i = set.iterator();
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry) i.next();
			String cat = (String) me.getKey();
			List<PlaceMarkPoint> poiList = (List<PlaceMarkPoint>) me.getValue();
			Iterator itr = poiList.iterator();
			while (itr.hasNext()) {
				PlaceMarkPoint poi = (PlaceMarkPoint) itr.next();
				buffer.append(getKmlPlaceMarkPoint(poi,url));
			}
		}

		return buffer.toString();
	}

	/**
	 * Name and styleUrl are XML-escaped; the styleUrl element is left out when it is null or
	 * empty.
	 */
	public static String getKmlFromLineString(String name, Coordinate[] geometry,
			String styleUrl) {

		StringBuffer buffer = new StringBuffer();

		buffer.append("<Placemark>\n<name>" + StringEscapeUtils.escapeXml(name) + "</name>\n"
				+ (StringUtils.isEmpty(styleUrl) ? "" : "<styleUrl>"+ StringEscapeUtils.escapeXml(styleUrl) + "</styleUrl>\n")
				+ "<LineString>\n<coordinates>\n");

		for (Coordinate pos : geometry) {

			// Each vertex takes its own line as x, y, 0, with x taken as longitude; for example
			// Coordinate(2.35, 48.85) gives "2.35, 48.85, 0".
			buffer.append(pos.x + ", ");
			buffer.append(pos.y + ", 0");
			buffer.append('\n');
		}

		buffer.append("</coordinates>\n</LineString>\n</Placemark>");

		return buffer.toString();

	}
	/**
	 * A complete document in itself, with an empty folder whose name reports no results, so no
	 * header or footer goes around it.
	 */
	public static String getNoResult(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><kml xmlns=\"http://earth.google.com/kml/2.1\"><Folder><name>No Results were returned.</name></Folder></kml>");
		return buffer.toString();
	}
	
	
	
	 /**
	  * Traces a circle of radius metres around the center as nbPoints + 1 vertices, using the
	  * great-circle destination formula at each bearing. The bearing in degrees equals the loop
	  * index, so nbPoints 360 gives bearings 0 to 360 and closes the ring, while 90 draws only a
	  * quarter arc.
	  */
	 public static String GenCircle(double centerLatitude,double centerLongitude,int nbPoints,double radius) {
		 StringBuffer buffer = new StringBuffer();
		 
		 double lat_rad;
		 double lon_rad;
		 double dlon_rad;
		 double radial;
		 double lat1 = Math.toRadians(centerLatitude);
         double long1 = Math.toRadians(centerLongitude);
         double d = radius;
         // angular distance: radius divided by the Earth's equatorial radius in metres
         double d_rad = d/6378137;
		// Any exception makes the method return null in place of a fragment.
		try {
			buffer.append("<Placemark>\n<name>Zone</name>\n<Style>\n<geomColor>ff0000aa</geomColor>\n<geomScale>4</geomScale></Style>\n<LineString>\n<coordinates>\n");

			for (int i = 0; i <= nbPoints; i++)
			    {
				 // The bearing is the index read as degrees, e.g. i = 90 points due east.
				 radial = Math.toRadians(i);
			        // The destination latitude is asin(sin lat1 cos d + cos lat1 sin d cos
			        // bearing), with d the angular distance.
			        lat_rad = Math.asin(Math.sin(lat1)*Math.cos(d_rad) +
			                            Math.cos(lat1)*Math.sin(d_rad)*Math.cos(radial));
			        dlon_rad = Math.atan2(Math.sin(radial)*Math.sin(d_rad)*Math.cos(lat1),
			                              Math.cos(d_rad)-Math.sin(lat1)*Math.sin(lat_rad));
			        // Wraps the longitude into [-PI, PI). Java's % keeps the dividend's sign, so
			        // 2*PI is added before the second modulo. For example 3.2 rad: 3.2 + PI =
			        // 6.3416, mod 2PI = 0.0584, minus PI = -3.0832.
			        lon_rad = ((((long1+dlon_rad + Math.PI) % (2*Math.PI)) + 2*Math.PI) % (2*Math.PI)) - Math.PI;
			        buffer.append( Math.toDegrees(lon_rad) + ", ");
					buffer.append( Math.toDegrees(lat_rad) + ", 0");
					buffer.append('\n');
			 }

			buffer.append("</coordinates>\n</LineString>\n</Placemark>");

			return buffer.toString();
		} catch (Exception e) {
			return null;
		}

	}

	 
	 
	 /**
	  * The client reloads href every refreshInterval seconds; name and href are XML-escaped, so an
	  * '&' in href becomes "&amp;".
	  */
	 public static String getKmlnetWorkLink(String name, int refreshInterval,String href){
			StringBuffer buffer = new StringBuffer();
			buffer.append("<NetworkLink>\n");
			buffer.append("<name>" + StringEscapeUtils.escapeXml(name) + "</name>\n");
			
			buffer.append("<Link>");
					buffer.append("<refreshMode>onInterval</refreshMode>");
					buffer.append("<refreshInterval>" + refreshInterval + "</refreshInterval>");
					buffer.append("<href>" + StringEscapeUtils.escapeXml(href) + "</href>");
			buffer.append("</Link>");
			buffer.append(" </NetworkLink>");
			return buffer.toString();
		}
	 
	 /**
	  * Relies on the redPoly style from getKmlPolyStyle being in the same document. The ring is
	  * written exactly as given, so repeating the first point at the end is up to the caller.
	  */
	 public static String getKmlPlaceMarkPolygon(Coordinate[] coordinates, String name, String snipet, String Description) {
			StringBuffer buffer = new StringBuffer();

			 buffer.append("<Placemark>\n");
			    buffer.append("<styleUrl>#redPoly</styleUrl>\n");
				buffer.append("<name><![CDATA["+cdata(name)+"]]></name>\n");
				buffer.append("<Snippet><![CDATA["+cdata(snipet)+"]]></Snippet>\n");
				buffer.append("<description><![CDATA["+cdata(Description)+"]]></description>\n");
				buffer.append("<Polygon>\n");
				buffer.append("<outerBoundaryIs>\n");
					buffer.append("<LinearRing>\n");
			 		buffer.append("<coordinates>");
					for(int i=0;i< coordinates.length;i++){
						
						double precisionFactor = 100000d;
					    // Rounds to five decimals, e.g. 2.3456789 becomes 234567.89, then 234568,
					    // then 2.34568.
					    double x = (double)Math.round(coordinates[i].x * precisionFactor)/ precisionFactor;

					    double y = (double)Math.round(coordinates[i].y * precisionFactor)/ precisionFactor;
						buffer.append(x+","+y+"\n");
					}
					buffer.append("</coordinates>\n");
				buffer.append("</LinearRing>\n");
				buffer.append("</outerBoundaryIs>\n");
			    buffer.append("</Polygon>\n");
			  buffer.append("</Placemark>\n");
			  
			  return buffer.toString();
	 }
	 
	 
	 /**
	  * Builds an HTML page whose script clicks a hidden link to the URL as soon as it loads, plus
	  * a button that does the same again.
	  */
	 public static String getUrlDescription(String url){
			StringBuffer buffer = new StringBuffer();
			// Escaping for JavaScript keeps quotes and backslashes in the URL from ending the
			// string literals below.
			String jsUrl = StringEscapeUtils.escapeJavaScript(url);

				buffer.append("<html>\n");
					buffer.append("<script>\n");
						buffer.append("function openLink(url) {\n");
							buffer.append("var linkToClick = document.createElement('a');\n");
							buffer.append("linkToClick.href = url;\n");
							buffer.append("linkToClick.innerHTML = 'Fake Link';\n");
							buffer.append("linkToClick.style.display = 'none';\n");
							buffer.append("document.body.appendChild(linkToClick);\n");
							buffer.append("var evt = document.createEvent('MouseEvents')\n");
							buffer.append("evt.initMouseEvent('click', true, true, window, 0, 0, 0, 0, 0,false, false, false, false, 0, null);\n");
							buffer.append("linkToClick.dispatchEvent(evt);\n");
						buffer.append(" }\n");
						buffer.append(" openLink(\""+jsUrl+"\")\n");
					buffer.append("</script>\n");
					// Inside the onclick attribute the JavaScript-escaped URL is also
					// HTML-escaped, so quotes and ampersands cannot end the attribute.
					buffer.append("<input type=\"button\" onclick=\"openLink('" + StringEscapeUtils.escapeHtml(jsUrl) + "');\" value=\"Open KML File\"/> \n");
				buffer.append("</html>\n");
			
			return buffer.toString();
	 }
	 
	 
	 /**
	  * Same as getKmlFromLineString, but the points form the outer boundary of a polygon; the ring
	  * is written as given.
	  */
	 public static String getKmlFromLinearRing(String name, Coordinate[] geometry,
				String styleUrl) {

			StringBuffer buffer = new StringBuffer();

			buffer.append("<Placemark>\n<name>" + StringEscapeUtils.escapeXml(name) + "</name>\n"
					+ (StringUtils.isEmpty(styleUrl) ? "" : "<styleUrl>"+ StringEscapeUtils.escapeXml(styleUrl) + "</styleUrl>\n")
					+ "<Polygon>\n<outerBoundaryIs>\n<LinearRing>\n<coordinates>\n");

			for (Coordinate pos : geometry) {

				buffer.append(pos.x + ", ");
				buffer.append(pos.y + ", 0");
				buffer.append('\n');
			}

			buffer.append("</coordinates>\n</LinearRing>\n</outerBoundaryIs>\n</Polygon>\n</Placemark>");

			return buffer.toString();

		}
	 
	 
	 
	 /**
	  * Draws the image at url over the given box. The client fetches it again once the view has
	  * been still for half a second, appending the visible bounding box and the view width in
	  * pixels.
	  */
	 public static String getKmlGrounOverlay(String name, String url, Double north,Double south,Double east, Double west,
				String hexTransparence) {
			StringBuffer buffer = new StringBuffer();
			// hexTransparence is the alpha byte prefixed to a white overlay color
			buffer.append("<GroundOverlay>");
			buffer.append("<name>" + StringEscapeUtils.escapeXml(name) + "</name>");
			// For example, hexTransparence "80" gives the color "80ffffff".
			buffer.append("<color>" + hexTransparence + "ffffff</color>");

			buffer.append("<Icon>");
			// the url comes with its '&' already written as "&amp;"
			buffer.append("<href>" + url + "</href>");
			buffer.append("<viewRefreshMode>onStop</viewRefreshMode>");
			buffer.append("<viewRefreshTime>.5</viewRefreshTime>");
			// The bracketed placeholders are filled in by the KML client on each refresh, and the
			// & must stay escaped as &amp; for the XML to parse.
			buffer.append("<viewFormat>BBOX=[bboxWest],[bboxSouth],[bboxEast],[bboxNorth]&amp;");
			buffer.append("mapWidth=[horizPixels]");
			buffer.append("</viewFormat>");
			buffer.append("</Icon>");

			buffer.append("<LatLonBox>");
			// The Double bounds are joined as text, so a null bound is written as "null".
			buffer.append("<north>" + north + "</north>");
			buffer.append("<south>" + south + "</south>");
			buffer.append("<east>" + east + "</east>");
			buffer.append("<west>" + west + "</west>");
			buffer.append("</LatLonBox>");

			buffer.append("</GroundOverlay>");

			return buffer.toString();
		}

	 /**
	  * Splits each "]]>" so it cannot end the CDATA section early: "a]]>b" becomes
	  * "a]]]]><![CDATA[>b", which a parser reads back as a]]>b. StringUtils.replace returns null
	  * for null input, so callers then write the text "null".
	  */
	 private static String cdata(String text) {
		 return StringUtils.replace(text, "]]>", "]]]]><![CDATA[>");
	 }
	 
}
