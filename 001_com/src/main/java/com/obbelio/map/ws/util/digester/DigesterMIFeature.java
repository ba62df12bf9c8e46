package com.obbelio.map.ws.util.digester;

import com.zalberio.dp.Attribute;
import com.zalberio.util.DoublePoint;

import java.text.DateFormat;
import java.util.LinkedList;

/**
 * Class that helps MIDigester to store ouput from
 * the parsing. A MIFeature contains Attributes,
 * a Point and geometries.
 *
 */
public class DigesterMIFeature {
	private LinkedList attributes = new LinkedList();	//helps to store the attributes associated to this MFFeature
	private DoublePoint point = null;	//helps to store point information
	private LinkedList geometry = new LinkedList();
	

	public void addGeometry( DigesterGeometry geometry ) {
		this.geometry.add( geometry );
	}
	
	/**
	 * Either coordinate setter creates the point if needed, so x and y may arrive in any order.
	 */
	public void setPointX(String x) {
		if( point==null ) {
			point = new DoublePoint();
		}
		point.x = new Double(x);
	}
	
	public void setPointY(String y) {
		if( point==null ) {
			point = new DoublePoint();
		}
		point.y = new Double(y);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// A point must have been set before this is called, otherwise point.x throws
		// NullPointerException.
		sb.append("FEATURE (" + point.x + "," + point.y + "): ");
		for( int i=0; i<attributes.size(); i++ ) {
			if( i!=0 ) {
				sb.append(",");
			}
			sb.append( attributes.get(i) );
		}
		return sb.toString();
	}
	
	public void addAttribute( DigesterAttribute attribute ) {
		attributes.add( attribute );
	}
	
	public DoublePoint getPoint() {
		return point;
	}
	
	public Attribute[] getMIAttributes( ) {		
		Attribute[] atts = new Attribute[attributes.size()];
		DigesterAttribute da;
		for( int i=0; i<attributes.size(); i++ ) {
			da = (DigesterAttribute)attributes.get(i);
			// The output array keeps the order in which addAttribute was called.
			atts[i] = createAttribute( da.getValue(), da.getTableInfoType(), da.isNull() );
		}
		return atts;
	}

	/**
	 * Get the list containing the DigesterAttribute.
	 * Usefull to get the type of each attribute, ... 
	 * @return
	 */
	public LinkedList getAttributes() {
		return attributes;
	}
	
	/**
	 * Create an Attribute used to create a MITuple. 
	 * Assign the right type depending on the TableInfo types
	 * @param value
	 * @param type
	 * @return
	 */
	private Attribute createAttribute( String value, int type, boolean isNull ) {
		Attribute attribute = new Attribute();

		// type is a TableInfo column type code. A code outside 1-9 returns an Attribute with
		// nothing set. For numeric and boolean codes a null value becomes 0, 0.0 or false.
		switch( type ) {
		case 5:
		case 6:			//assign as FLOAT
			if( isNull ){
				attribute.set( 0.0 );
			} else
				attribute.set( Double.parseDouble(value) );
			break;
		case 2:
		case 3:
		case 4:				//assign as INTEGER
			if( isNull ) { 
				attribute.set( 0 );
			} else
				attribute.set( Integer.parseInt(value) );
			break;
		case 1:			//BOOLEAN
			if(isNull) {
				attribute.set(false);
			} else
				attribute.set( Boolean.valueOf(value).booleanValue() );
			break;
		case 7:			//CHAR
			// CHAR has no null handling, and the value is stored exactly as given.
			attribute.set( value );
			break;
		case 8:			//DATE
			// Parsing uses the default locale's date format, so the accepted text depends on the
			// JVM locale.
			try {
				if( isNull ) {
					attribute.set( Attribute.DATE_NULL_VALUE );
				} else
					attribute.set( DateFormat.getDateInstance().parse(value) );						
			}catch(Exception exc) {
				// an unparseable date leaves the attribute unset
			}
			break;
		case 9:			//assign as FLOAT
			if(isNull) {
				attribute.set( 0.0 );
			} else
				attribute.set( Double.parseDouble(value) );
			break;
		}

		return attribute;
	}

	
	public LinkedList getGeometryList() {
		return geometry;
	}
}
