package com.zalberio.legend;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.MXJLog;
import com.zalberio.util.Verify;

import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * An implementation of a cartographic legend.
 */
public class CartographicLegend extends LegendImpl
{

    /**
     * The ResourceBundle that provides the messages for the localized instances.
     */
    private static final ResourceBundle m_rb = java.util.ResourceBundle.getBundle("com.zalberio.legend.LegendStrings");//$NON-NLS-1$

    /**
     * m_multipleGeometries stays false, so addFeatureSet builds a single-type legend of this
     * geometry type.
     */
    public CartographicLegend(String sTitle, int nGeometryType)
    {
        super(sTitle, nGeometryType);
        m_geomtype = nGeometryType;
        m_renditionList = new ArrayList();
    }

    /**
     * m_geomtype keeps its initial value 1 here. With bMultiple false, addFeatureSet therefore
     * treats the legend as a point legend.
     */
    public CartographicLegend (String sTitle, boolean bMultiple)
    {
        super(sTitle);
        m_multipleGeometries = bMultiple;
        m_renditionList = new ArrayList();

    }

    /**
     * Creates a new instance of CartographicLegend for point geometries.
     * @param sTitle The title of the legend.
     */
    public CartographicLegend (String sTitle)
    {
        // 1 is the value addFeatureSet's switch treats as a point geometry.
        this(sTitle, 1);
    }



    /**
     * A convenience method for adding a Rendition to a CartographicLegend.
     * @param rRendition the rendition of the row
     * @param sDescription the description of the row
     */
    public void addRow (Rendition rRendition, String sDescription)
    {
        m_renditionList.add(rRendition);
        super.addRow(rRendition, sDescription);
    }

    /**
     * Passes each row's own geometry type to the key panel. It is used only when the legend holds
     * multiple geometries.
     */
    private void addRow(Rendition rRendition, String sDescription, int geometryType)
    {
        m_renditionList.add(rRendition);
        m_keyPanelContainer.addRow(rRendition, sDescription, geometryType);
    }

    /**
     * A convenience method for removing a row from a CartographicLegend.
     *
     * @param nIndex the index of the row
     */
    public void removeRow (int nIndex)
    {
        super.removeRow(nIndex);

    }

    /**
     * Adds a row to the legend for each feature in the FeatureSet that has a geometry.
     * The description of a row is taken from the given column, or from the geometry
     * type if the column is null or not in the FeatureSet.
     */
    public void addFeatureSet (FeatureSet features, String sDescriptionColName)
    {
        Verify.notNull(features, "features"); //$NON-NLS-1$
        try
        {

            Rendition featureSetRendition = features.getRendition();

            // this rendition is shared, so we clone it before it is used.
            if(featureSetRendition != null)
            {
                featureSetRendition = featureSetRendition.getCopy();
            }
            Feature feature = features.getNextFeature();
            Rendition featureRendition = null;
            int nType = 0;

            Object descriptionValue = null;
            // -1 means rows are named by geometry type. A null column name and an unknown column
            // name both give -1, but only an unknown name logs a warning.
            int nDescCol = -1;
            if(sDescriptionColName != null)
            {
                nDescCol = features.getTableInfo().getColumnIndex(sDescriptionColName);
            }
            if(nDescCol == -1 && sDescriptionColName != null)
            {
                MXJLog.getLog().warn(CartographicLegend.INVALID_DESCRIPTION_COL);
            }

            // A single-type legend forces the key panel to the type given at construction,
            // whatever types the features have.
            if(this.m_multipleGeometries == false)
            {
                //make sure the legend being built only has basic information about 1 feature set.  Only
                // changes to the rendition of the geometry type.
                this.m_keyPanelContainer.setGeometryType(m_geomtype);
            }
            String sDescription = null;
            // The four default descriptions are looked up once, before the loop. A missing key
            // throws inside the try, so it surfaces as a RuntimeException before any row is added.
            String tempPointDescription = m_rb.getString("Point");
            String tempLineDescription = m_rb.getString("Line");
            String tempRegionDescription = m_rb.getString("Region");
            String tempUnknownDescription = m_rb.getString("Unknown");

            Geometry tempGeometry = null;

            while(feature != null)
            {
                featureRendition = feature.getRendition();

                tempGeometry = feature.getGeometry();
                // A feature without a geometry adds no row. The cursor must advance before
                // continue, or the loop would never end.
                if(tempGeometry == null)
                {
                    // don't add anything to the legend.
                    feature = features.getNextFeature();
                    continue;
                }
                nType = tempGeometry.getType();

                if(featureRendition != null)
                {
                    // this rendition is shared, so we clone it before it is used.
                    featureRendition = featureRendition.getCopy();
                }

                Rendition rendition = null;
                // If both renditions are usable, a fresh copy of the feature-set rendition takes
                // the feature's values on top. The shared set rendition stays unchanged for the
                // next feature. The feature rendition was already copied above, so it can be used
                // directly.
                if((featureRendition != null && !featureRendition.isNull()) && (featureSetRendition != null && !featureSetRendition.isNull()))
                {
                    rendition = featureSetRendition.getCopy();
                    rendition.merge(featureRendition);
                }
                else if ((featureRendition == null || featureRendition.isNull()) && (featureSetRendition != null && !featureSetRendition.isNull()))
                {
                    rendition = featureSetRendition.getCopy();
                }
                else if ((featureSetRendition == null || featureSetRendition.isNull()) && (featureRendition != null && !featureRendition.isNull()))
                {
                    rendition = featureRendition;
                }
                // Neither rendition is usable. The throw leaves the loop, and rows added for
                // earlier features stay in the legend.
                if(rendition == null)
                {
                    throw new Exception(RENDITIONS_NULL);
                }
                else
                {
                    if(nDescCol != -1)
                    {
                        descriptionValue = feature.getAttribute(nDescCol);
                        sDescription = getDisplayString(descriptionValue);
                    }
                    else
                    {


                        switch (nType)
                        {
                            case Geometry.TYPE_POINT: // point
                                sDescription = tempPointDescription;
                                break;
                            case Geometry.TYPE_LINE: // line
                                sDescription = tempLineDescription;
                                break;
                            case Geometry.TYPE_REGION: // region
                                sDescription = tempRegionDescription;
                                break;
                            case 4: // collection: keeps the previous description
                                break;
                            default:
                                sDescription =  tempUnknownDescription;
                        }
                    }

                    // A multi-geometry legend keeps each row's own type, collections included. A
                    // single-type legend drops collections (type 4).
                    if(this.m_multipleGeometries)
                    {
                        addRow(rendition, sDescription, nType);
                    }
                    else if(nType != 4)
                    {
                        addRow(rendition, sDescription);
                    }

                    // The cursor advances only after a row has been handled.
                    feature = features.getNextFeature();
                }
            }
        }
        catch (Exception e)
        {
            // Every failure inside the loop reaches callers as an unchecked RuntimeException
            // wrapping the cause.
            MXJLog.getLog().error("Error processing FeatureSet.", e); //$NON-NLS-1$
            throw new RuntimeException(e);
        }
    }

    /** The geometry type used when the legend holds a single geometry type. */
    private int m_geomtype = Geometry.TYPE_POINT;
    private ArrayList m_renditionList;
    private boolean m_multipleGeometries;



    /**
     * A warning message used to indicate that the description column supplied was
     * not present in the supplied FeatureSet. The default description will be used.
     */
    private static final String INVALID_DESCRIPTION_COL = "The specified description column is not in the featureset - default descriptions will be used.";//$NON-NLS-1$

    /**
     * An error message used to indicate that the supplied FeatureSet and the Feature inside it
     * both had null Renditions. This results in an unrenderable object - so a Rendition must be
     * present at the feature or featureset level.
     */
    private static final String RENDITIONS_NULL = "Both the FeatureSet and a Feature within it have a null rendition.";//$NON-NLS-1$

}
