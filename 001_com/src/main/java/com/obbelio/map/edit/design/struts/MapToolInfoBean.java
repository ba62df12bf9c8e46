/*
 * Pairs one map tool description with its settings for the current workspace: whether it is used,
 * its group id and an optional customizer instance. It is filled by the tools design action and
 * read through plain getters and setters, with no validation.
 */
package com.obbelio.map.edit.design.struts;

import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.map.tools.MapToolInfo;

public class MapToolInfoBean
{
    protected MapToolInfo mapToolInfo;
    protected boolean use;
    protected String group;
    /**
     * Stays null when the tool declares no customizer class.
     */
    protected MapToolCustomizer mapToolCustomizer;
    
    public MapToolInfoBean()
    {
    }

    public MapToolInfo getMapToolInfo()
    {
        return mapToolInfo;
    }

    public void setMapToolInfo(MapToolInfo mapToolInfo)
    {
        this.mapToolInfo = mapToolInfo;
    }

    public boolean isUse()
    {
        return use;
    }

    public void setUse(boolean use)
    {
        this.use = use;
    }

    public String getGroup()
    {
        return group;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public MapToolCustomizer getMapToolCustomizer()
    {
        return mapToolCustomizer;
    }

    public void setMapToolCustomizer(MapToolCustomizer mapToolCustomizer)
    {
        this.mapToolCustomizer = mapToolCustomizer;
    }
}
