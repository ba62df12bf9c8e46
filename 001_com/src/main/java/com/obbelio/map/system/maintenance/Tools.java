/*
 * Supplies a comparator that orders version strings, or the versions held by MaintenanceHistory
 * records, by dotted parts, logging the fallback cases at debug level.
 */
package com.obbelio.map.system.maintenance;

import java.text.Collator;
import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Tools {

	
	private static Log log = LogFactory.getLog(Tools.class);

	
	// Compares dotted version strings part by part, numerically where possible,
	// falling back to collation for non-numeric parts
	public static Comparator createComparatorByInt() {
		// Arguments that are not records are compared through their toString, so records and plain
		// strings can be mixed.
		return new Comparator() {

			public int compare(Object o1, Object o2) {		
				
				String[] s1;				
				if(o1 instanceof MaintenanceHistory)
			    	s1=((MaintenanceHistory)o1).getVersion().toString().split("[.]");					
				else
			    	s1=o1.toString().split("[.]");
			    					                                			    	
				String[] s2;			    			    			    
				if(o2 instanceof MaintenanceHistory)
	                s2=((MaintenanceHistory)o2).getVersion().toString().split("[.]");	 		    	
				else 
					s2=o2.toString().split("[.]");

				int i1, i2;
				for (int i = 0; i < s1.length; i++) {
					try {
						// o2 ran out of parts first while all earlier parts were equal, so o1
						// sorts after it: "1.2.1" against "1.2" gives 1.
						if (s2.length < i + 1) {
							return 1;
						}
						// A non-digit or empty part goes to the NumberFormatException handler, and
						// so does a digit run too large for int, because parseInt throws then too.
						if (!s1[i].matches("^[0-9]+$") || !s2[i].matches("^[0-9]+$")) {
						       throw new NumberFormatException();
			            }						
						i1 = Integer.parseInt(s1[i]);
						i2 = Integer.parseInt(s2[i]);
						// Worked example: "1.10" against "1.9" has equal first parts, then 10 > 9
						// returns 1.
						if (i1 < i2) {
							return -1;
						}
						if (i1 > i2) {
							return 1;
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						log.debug("Utilise le ordering par default du " +
								"compare. Exception = " + e);
						log.debug("Version du fichier entrant (o1="+o1.toString()+
								") version du fichier comparer (o2="+o2.toString()+")");
						return Collator.getInstance().compare(o1.toString(),o2.toString());
					} catch (NumberFormatException e) {
						
						 log.debug("Nom de version non Num\u0439rique. Utilise le ordering par " +
							"default du compare. Exception = " + e);
                         log.debug("Version du fichier entrant (o1="+o1.toString()+
							") version du fichier compar\u0439 (o2="+o2.toString()+")");
                         // Only the two current parts are collated, with the default-locale
                         // Collator. Equal parts move on to the next index, so "1.b.2" against
                         // "1.b.3" still ends on 2 < 3.
                         int iReturn = Collator.getInstance().compare(s1[i].toString(),s2[i].toString());
                         if(iReturn==0)
                        	 continue;					                             
                         return iReturn;
                         
					}
				}

				// o1 has run out of parts while o2 still has some, so o1 sorts before.
				if (s2.length > s1.length) {
					return -1;
				}
				return 0;
			}

			// Reports this comparator as equal to no object, itself included.
			public boolean equals(Object obj) {
				return false;
			}
		};
	}
}
