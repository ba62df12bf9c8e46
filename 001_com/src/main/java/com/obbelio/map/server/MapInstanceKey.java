/*
 * Identifies a map instance by the decimal text of a random int's absolute value, drawn under a
 * shared lock. Equality and hashing use that text only.
 */
package com.obbelio.map.server;

import java.util.Random;

/**
 * A random key identifying a map instance
 */
public class MapInstanceKey
{
    private static int counter = 0;
    private static Object LOCK = new Object();
    private static Random random = new Random();
    
    private String key;
    
    public String toString(){
        return key;
    }
    
    public boolean equals(Object o){
        // Compares against o.toString(), so any object with the same text counts as equal.
        return key.equals(o.toString());
    }
    
    public int hashCode(){
        return key.hashCode();
    }
    
    public MapInstanceKey(){
        synchronized (LOCK) {
            key = new Integer(Math.abs(random.nextInt())).toString();
        }
    }
    
    
}
