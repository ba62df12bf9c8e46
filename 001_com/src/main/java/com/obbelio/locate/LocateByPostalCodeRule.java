/*
 * Locates a postal code by running the SQL query from the rule's query parameter against the
 * rule's JDBC source, with the code parameter bound as its only argument. The first row's first
 * two columns give the point, preferredZoom gives the zoom value and unit, and the single-location
 * set is stored in the context under the rule name and returned as DOM.
 */
package com.obbelio.locate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.StringTokenizer;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *
 * This is a simple implementation of locating using postal code.
 *
 */

public class LocateByPostalCodeRule extends AbstractRule {

    private static Log log = LogFactory.getLog(LocateByPostalCodeRule.class);

    static final String QUERY = "query";
    static final String DSN_POSTAL_CODES = "postalCodes";
    static final String POSTAL_CODE = "code";
    static final String COORDSYS = "Earth Projection 1, 0";

    public LocateByPostalCodeRule(Node rule) throws Exception {
		super(rule);
	}

    /**
     * Looks up the postal code with the configured query and returns its location.
     */
    public Document locate(Map parameters, Map context) throws Exception
	{

    	LocationSet locationSet = new LocationSet();

        // getJDBCDataSource caches the pool by name, so all calls share one pool.
        DataSource ds = getJDBCDataSource(DSN_POSTAL_CODES);
        Connection db = ds.getConnection();
        PreparedStatement pstmt = null;

        try {
            String query = getParameter(QUERY);
            pstmt = db.prepareStatement(query);
            String code = (String)parameters.get(POSTAL_CODE);
            pstmt.setString(1,code);
            ResultSet rs = pstmt.executeQuery();
            // With no row the method returns null; the finally still closes statement and
            // connection.
            if ( ! rs.next() ) return null;
            // Columns 1 and 2 are taken as x and y in that order and passed on as strings.
            String x = rs.getObject(1).toString();
            String y = rs.getObject(2).toString();
            locationSet.setRule(this.getName());

            // Created at 0,0; setPoint then replaces the point with the queried values.
            Location location = Location.create(
                Location.POSTAL_CODE,
                code,
                0,
                0,
                COORDSYS );

            location.addAttribute(
                Location.ADDRESS,
                code );

            location.setPoint(x,y);
            StringTokenizer zoom = new StringTokenizer(getParameter("preferredZoom")," ");
            // preferredZoom must hold two space-separated tokens, value then unit.
            location.setZoom(zoom.nextToken(),zoom.nextToken());
            locationSet.addLocation(location);
            context.put(this.getName(),locationSet);
		} catch (Exception e ){
			// Errors are logged rather than thrown, so the method then returns the DOM of whatever
			// set was built, possibly without locations.
			log.error("",e);
		} finally{
			try {
				// Closing the statement also closes its result set.
				if (pstmt != null) pstmt.close();
			} finally {
		        // The nested finally closes the connection even if closing the statement throws.
		        db.close();
			}
		}
		return locationSet.toDOM();
    }
}
