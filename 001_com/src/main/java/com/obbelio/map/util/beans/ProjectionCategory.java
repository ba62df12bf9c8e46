/*
 * Named group of Projection objects, filled one at a time through addProjection.
 */
package com.obbelio.map.util.beans;

import java.util.ArrayList;
import java.util.List;

public class ProjectionCategory {

    private String name;
    /**
     * The getter returns this list itself, so callers that change it change the category.
     */
    private List<Projection> projections = new ArrayList<Projection>();

    public ProjectionCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProjection(Projection projection) {
        projections.add(projection);
    }

    public List<Projection> getProjections() {
        return projections;
    }

    /**
     * Two categories are equal when their names are equal, whatever projections they hold.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ProjectionCategory) {
            ProjectionCategory other = (ProjectionCategory) obj;
            return name.equals(other.name);
        } else {
            return false;
        }
    }
    
}
