/*
 * Adapts a FeatureSet into an Iterator that yields one numeric attribute per feature as a Double.
 * hasNext and next share a one-feature lookahead: extract fetches a feature and sets retrieved,
 * and next clears it. Because of this, hasNext can be called any number of times without skipping
 * features. next returns null for a missing or non-numeric attribute, and a Double of 0 after
 * logging when reading fails. remove is not supported.
 */
package com.obbelio.map.loader.ranged;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeatureSetAttributeIterator implements Iterator
{
    private static final Log log = LogFactory.getLog(FeatureSetAttributeIterator.class);

    /**
     * Holds the feature fetched ahead; retrieved tells whether it has not yet been returned by
     * next.
     */
    Feature feature = null;
    FeatureSet featureSet = null;
    boolean retrieved = false;
    /**
     * Position of the attribute to read; the one-argument constructor leaves it at -1.
     */
    private int index = -1;

    public FeatureSetAttributeIterator(FeatureSet featureSet)
    {
        this.featureSet = featureSet;
    }

    public FeatureSetAttributeIterator(FeatureSet featureSet, int index)
    {
        this.featureSet = featureSet;
        this.index = index;
    }

    private void extract()
    {
        try
        {
            // If this throws, retrieved stays false, so the next call to hasNext or next tries to
            // fetch again.
            feature = featureSet.getNextFeature();
            retrieved = true;
        }
        catch (Exception e)
        {
            log.error("FeatureSet iterator bugged", e);
            feature = null;
        }
    }

    public boolean hasNext()
    {
        if (!retrieved)
            extract();
        // A null feature, from the end of the set or a failed fetch, ends the iteration.
        return (feature != null);
    }

    public Object next()
    {
        if (!retrieved)
            extract();
        // Cleared before reading, so the following call fetches a new feature even if this one
        // fails.
        retrieved = false;
        try
        {
            Attribute attr = feature.getAttribute(index);
            if( index == -1 )
            {
                return new Double(feature.getAttribute(0).getDouble());
            }
            if( (attr != null) && (attr.isNumeric()) )
            {
                return new Double(attr.getDouble());
            }
            return null;
        }
        catch (Exception e)
        {
            // Dumps every attribute of the failing feature at debug level, logging each unreadable
            // one by its position.
            for (int i = 0; i < feature.getAttributeCount(); i++)
            {
                try
                {
                    log.debug(feature.getAttribute(i));
                }
                catch (Exception ex)
                {
                    log.debug("Can't get value for attribute # " + i);
                }
            }
            log.error("Unable to extract attribute from feature", e);
            return new Double(0);
        }
    }

    public void remove()
    {
        // Method not implemented
        throw new RuntimeException("Not implemented");
    }
}
