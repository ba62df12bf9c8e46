/*
 * Lazily built singleton holding 68 pattern codes: 1 to 8, then 12 to 71, so 9, 10 and 11 are
 * absent.
 */
package com.obbelio.map.graphics;

public class Pattern {
	private static Pattern instance = null;
    private int[] patterns = new int[68];

    protected Pattern() {
        for (int m = 0; m < 8; m++){
        	patterns[m] = m+1;
        }

        for (int m = 12; m < 72; m++){
            patterns[m-4] = m;
        }
    }

    public static Pattern instance() {
        if(instance == null) {
            instance = new Pattern();
        }
        return instance;
    }
    /**
     * Returns the shared array itself, so a caller's changes are seen by every user.
     */
    public int[] getPatterns(){
        return patterns;
    }
}
