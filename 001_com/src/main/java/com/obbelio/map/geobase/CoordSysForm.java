package com.obbelio.map.geobase;

import org.apache.struts.action.ActionForm;

/**
 * Struts form carrying the projection chosen for a new table, without its "Earth Projection" prefix.
 */
public class CoordSysForm extends ActionForm {

    private String projectionTypes;

    public String getProjectionTypes() {
        return projectionTypes;
    }

    public void setProjectionTypes(String projectionTypes) {
        this.projectionTypes = projectionTypes;
    }
}
