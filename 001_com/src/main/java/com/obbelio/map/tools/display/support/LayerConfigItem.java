/*
 * Models one node of a layer configuration tree (group, layer, thematic layer or column) together
 * with the per-tool settings shown for it in the UI. Each node links to its parent, and its unique
 * id, thematic status and the disabled state of its settings all come from walking up that parent
 * chain. ToolInfoSetting pairs a node with a map tool and builds the workspace property key for
 * that tool on that node. getJson serialises a node and its settings for the client.
 */
package com.obbelio.map.tools.display.support;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.map.tools.MapToolInfoFinder;
import com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo;
import com.obbelio.map.tools.layerssimple.LayerControlSimpleMapToolInfo;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class LayerConfigItem {

  /**
   * The letter prefixes each level in getUniqueId; the icon path is the image shown for the node
   * type.
   */
  public enum LayerConfigTypeEnum {
    THEMATIC("T", "/ui/base/edit/content/images/themeb.gif"),
    GROUP("G", "/ui/base/edit/content/images/folder.png"),
    LAYER("L", "/ui/base/edit/content/images/themeblancb.gif"),
    COLUMN("C", "/ui/base/edit/content/images/columns.png");
    private String iconPath;
    private String letter;
    LayerConfigTypeEnum(String letter, String iconPath) {
      this.iconPath = iconPath;
      this.letter = letter;
    }
    public String getIconPath() {
      return iconPath;
    }
  }
  private LayerConfigTypeEnum type;
  private String id;
  private String name;
  /**
   * Null for a root node; getUniqueId, isThematic and the settings' parent lookups all stop there.
   */
  private LayerConfigItem parent;
  private String alias;
  private int level;
  private int order;
  private boolean editable;
  private List<ToolInfoSetting> toolInfoSettings;
  private List<String> lstColumnName = new ArrayList<String>();
  private boolean displayTooltip = false;
  private String tooltipColumnName;
  private boolean baselayer = false;
  
  public boolean isDisplayTooltip() {
	return displayTooltip;
}

public void setDisplayTooltip(boolean displayTooltip) {
	this.displayTooltip = displayTooltip;
}

public int getOrder() {
    return order;
  }
  public void setOrder(int order) {
    this.order = order;
  }
  public boolean isEditable() {
    return editable;
  }
  public void setEditable(boolean editable) {
    this.editable = editable;
  }
  public LayerConfigItem(LayerConfigTypeEnum type, String name, LayerConfigItem parent, int level) {
    this.type = type;
    this.name = name;
    this.parent = parent;
    this.level = level;
  }
  public LayerConfigTypeEnum getType() {
    return type;
  }
  public void setType(LayerConfigTypeEnum type) {
    this.type = type;
  }
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public LayerConfigItem getParent() {
    return parent;
  }
  public void setParent(LayerConfigItem parent) {
    this.parent = parent;
  }
  public String getAlias() {
    return alias;
  }
  public void setAlias(String alias) {
    this.alias = alias;
  }
  public List<ToolInfoSetting> getToolInfoSettings() {
    return toolInfoSettings;
  }
  public void setToolInfoSettings(List<ToolInfoSetting> toolInfoSettings) {
    // Each setting is rebound to this item, so a list built for another item now refers to this
    // one.
    for(ToolInfoSetting toolInfoSetting : toolInfoSettings) {
      toolInfoSetting.configItem = this;
    }
    this.toolInfoSettings = toolInfoSettings;
  }
  public int getLevel() {
    return level;
  }
  public void setLevel(int level) {
    this.level = level;
  }
  public String getId() {
    return id;
  }
  public void setId(String id) {
    this.id = id;
  }
  public String getTypeString() {
    return type.toString();
  }
  public String getTypeIconPath() {
    return type.getIconPath();
  }
  /**
   * True if this item or any of its ancestors is THEMATIC.
   */
  public boolean isThematic() {
    if(LayerConfigTypeEnum.THEMATIC.equals(getType())) return true;
    if(parent==null) return false;
    return parent.isThematic();
  }
  /**
   * Joins letter and id from the root down: group 3 holding layer 7 holding column NAME gives
   * G3L7CNAME.
   */
  public String getUniqueId() {
    return parent!=null ? parent.getUniqueId() + getType().letter + getId() : getType().letter + getId();
  }
  public String getParentUniqueId() {
    // Root items report the fixed parent id ROOT.
    if(parent!=null) return parent.getUniqueId();
    return "ROOT";
  }
  public String getLineColor() {
    // Compares enum names, so groups get the darkest shade, layers and thematic layers the middle
    // one, and columns the lightest.
    if("GROUP".equals(getTypeString())) return "#DBDBDB";
    if("LAYER".equals(getTypeString()) || "THEMATIC".equals(getTypeString())) return "#EBEBEB";
    return "#F5F5F5";
  }
  /**
   * Equality uses only the unique id, so items with the same type and id chain are equal even when
   * their names or settings differ.
   */
  public boolean equals(Object obj) {
    if (obj == null) {
       return false;
    }
    if (obj instanceof LayerConfigItem) {
       return ((LayerConfigItem) obj).getUniqueId().equals(this.getUniqueId());
     }
    return false;
  }
  /**
   * setToolInfoSettings must have been called first, because the settings list is iterated here.
   */
  public JSONObject getJson(Workspace workspace) {
    JSONObject json = new JSONObject();
    json.put("layerID", getId());
    json.put("layerConfigId", getUniqueId());
    json.put("parentConfigId", getParentUniqueId());
    json.put("type", getType().toString());
    json.put("parentLayerID", getParent()!=null ? getParent().getId() : null);
    json.put("name", getName());
    json.put("alias", getAlias());
    json.put("order", getOrder());

    JSONArray settings = new JSONArray();
    JSONObject item;
    for(ToolInfoSetting setting : toolInfoSettings) {
      item = new JSONObject();
      // The tool key is the class name with dots replaced by underscores, e.g. a.b.Tool becomes
      // a_b_Tool.
      item.put("tool", StringUtils.replace(setting.getMapToolInfo().getClass().getName(), ".", "_"));
      item.put("valueProperty", setting.getValueProperty());
      item.put("value", setting.getValue());
      item.put("disabled", setting.isDisabled());
      item.put("value", setting.getValue());
      item.put("canEditTool", setting.getMapToolInfo().isCanEditTool(workspace));
      settings.add(item);

    }
    json.put("settings", settings);
    return json;
  }
  /**
   * Returns the workspace property that holds this item's alias; a column's key uses its parent
   * layer id, and a null type reaches the exception.
   */
  public String getAliasPropertyForUI() {
    if(LayerConfigTypeEnum.GROUP.equals(getType())) return "display.grouplayer." + getId() + ".alias";
    if(LayerConfigTypeEnum.LAYER.equals(getType())) return "display.layer." + getId() + ".alias";
    if(LayerConfigTypeEnum.THEMATIC.equals(getType())) return "com.obbelio.map.tools.display." + getId() + ".Attribute_ThemeLayer";
    if(LayerConfigTypeEnum.COLUMN.equals(getType())) return "display.layer." + getParent().getId() + ".field." + getId() + ".alias";
    throw new UnsupportedOperationException("wrong or unsupported use case [LayerConfigTypeEnum = " + getType() + "].");
  }

  public static class ToolInfoSetting {
		
	  private LayerConfigItem configItem;
    private MapToolInfo mapToolInfo;
    /**
     * Tri-state: null means no setting, which getIconPathForUI shows as a transparent image; TRUE
     * lets isDisabled look past this level to the one above.
     */
    private Boolean value = null;
    
    /**
     * On an ancestor, a true value stops that ancestor from disabling its descendants in
     * isDisabled; on the setting itself, it disables the setting.
     */
    private boolean toolDisabled = false;
    private boolean disabled = false;
    
    public ToolInfoSetting(LayerConfigItem configItem, MapToolInfo mapToolInfo) {
      this.configItem = configItem;
      this.mapToolInfo = mapToolInfo;
    }
    public MapToolInfo getMapToolInfo() {
      return mapToolInfo;
    }
    public void setMapToolInfo(MapToolInfo mapToolInfo) {
      this.mapToolInfo = mapToolInfo;
    }
    public boolean isDisplayAttributes() {
      return mapToolInfo.canDisplayAttributes();
    }
    public boolean isSearchAttributes() {
      return mapToolInfo.canSearchAttributes();
    }
    public boolean isDisplayThemes() {
      return mapToolInfo.canDisplayThemes();
    }
    public boolean isDisplayLayers() {
      return mapToolInfo.canDisplayLayers();
    }
    public void setValue(Boolean value) {
      this.value = value;
    }
    public Boolean getValue() {
      return value;
    }
    public String getValueProperty() {
      MapToolInfo bufferMapToolInfo = mapToolInfo;
      // Both layer-control tools use the property key of LayersDialogMapToolInfo, so the two
      // controls read and write the same setting.
      if(mapToolInfo.getClass()==LayerControlSimpleMapToolInfo.class || mapToolInfo.getClass()==LayersDialogMapToolInfo.class) {
        bufferMapToolInfo = getLcMapToolInfo();
      }
      // Keys follow the display.tool.TOOL.layer.ID(.COLUMN) shape that
      // ToolsPropertiesCommand.parseKey builds; a LAYER with id 7 and tool class a.T gives
      // display.tool.a.T.layer.7. THEMATIC uses the same layer form and GROUP uses grouplayer.
      if(LayerConfigTypeEnum.GROUP.equals(configItem.getType())) return "display.tool." + bufferMapToolInfo.getClass().getName() + ".grouplayer." + configItem.getId();
      if(LayerConfigTypeEnum.LAYER.equals(configItem.getType())) return "display.tool." + bufferMapToolInfo.getClass().getName() + ".layer." + configItem.getId();
      if(LayerConfigTypeEnum.THEMATIC.equals(configItem.getType())) return "display.tool." + bufferMapToolInfo.getClass().getName() + ".layer." + configItem.getId();
      if(LayerConfigTypeEnum.COLUMN.equals(configItem.getType())) return "display.tool." + bufferMapToolInfo.getClass().getName() + ".layer." + configItem.getParent().getId() + "." + configItem.getId().trim();
      throw new UnsupportedOperationException("wrong or unsupported use case [LayerConfigTypeEnum = " + configItem.getType() + "].");
    }
    public String getIconPathForUI() {
      if(value==null) return "ui/custom/images/transparent.gif";
      // Replaces the icon's last extension with .png, e.g. img/search.gif becomes img/search.png;
      // a path with no dot just gets .png appended.
      return StringUtils.substringBeforeLast(mapToolInfo.getIconPath(), ".") + ".png";
    }
		public LayerConfigItem getConfigItem() {
			return configItem;
		}
		public void setConfigItem(LayerConfigItem configItem) {
			this.configItem = configItem;
		}
		/**
		 * Finds the setting for the same tool class on the parent item; returns null for a root
		 * item and throws when the parent lacks that tool.
		 */
		public ToolInfoSetting getParentSetting() {
			if(configItem.getParent()==null) return null;
			for(ToolInfoSetting toolInfoSetting : configItem.getParent().getToolInfoSettings()) {
				if(toolInfoSetting.mapToolInfo.getClass().getName().equals(mapToolInfo.getClass().getName())) {
					return toolInfoSetting;
				}
			}
			throw new RuntimeException("parent toolInfoSetting not found : " + this.mapToolInfo.getClass().getName());
		}
		public String getTooltipText() {
		  return mapToolInfo.getTooltipText();
		}

		
		/**
		 * Walks up past ancestors whose value is TRUE and stops at the first one that is null or
		 * FALSE. The setting is disabled if that ancestor exists and is not tool-disabled, or if
		 * its own flags are set. A parent set to FALSE with toolDisabled false disables the child,
		 * while ancestors that are all TRUE leave only the own flags.
		 */
		public boolean isDisabled() {
		  if(configItem.getParent()==null) {
		    return disabled || toolDisabled;
		  }
		  ToolInfoSetting parent = this.getParentSetting();
		  while(parent!=null && Boolean.TRUE.equals(parent.getValue())) {
		    parent = parent.getParentSetting();
		  }
		  if((parent!=null && parent.isToolDisabled()==false) || disabled || toolDisabled) {
		    return true;
		  } else {
	      return false;
		  }
		}
		
		public void setDisabled(boolean disabled) {
      this.disabled = disabled;
    }
    public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }
      if (obj instanceof ToolInfoSetting) {
    	  ToolInfoSetting other = (ToolInfoSetting) obj;
         // Equal when bound to equal items and holding tools with the same class name.
         return configItem.equals(other.configItem) && other.mapToolInfo != null
             && mapToolInfo.getClass().getName().equals(other.mapToolInfo.getClass().getName());
       }
      return false;
    }
    public boolean isToolDisabled() {
      return toolDisabled;
    }
    public void setToolDisabled(boolean toolDisabled) {
      this.toolDisabled = toolDisabled;
    }
		/**
		 * Instantiates each tool registered with the finder until one is a
		 * LayersDialogMapToolInfo, so every call returns a new instance. Any error, and not
		 * finding that tool, ends in a RuntimeException.
		 */
		public static MapToolInfo getLcMapToolInfo() throws RuntimeException {
		  try {
  		  MapToolInfoFinder mapToolInfoFinder = MapToolInfoFinder.getMapToolInfoFinder();
  	    for(int i=0;i<mapToolInfoFinder.getCount();i++) {
  	      MapToolInfo mapToolInfo = (MapToolInfo)mapToolInfoFinder.getMapToolInfo(i).newInstance();
  	      if(mapToolInfo.getClass()==LayersDialogMapToolInfo.class) {
  	        return mapToolInfo;
  	      }
  	    }
		  } catch(Exception e) {
        throw new RuntimeException("error", e);
      }
	    throw new RuntimeException("LayersDialogMapToolInfo not found. LayerControlSimpleMapToolInfo depends on it.");
		}
	}

	/**
	 * Returns the list itself, so callers add column names to it directly.
	 */
	public List<String> getLstColumnName() {
		return lstColumnName;
	}
	
	public String getTooltipColumnName() {
		return tooltipColumnName;
	}
	
	public void setTooltipColumnName(String tooltipColumnName) {
		this.tooltipColumnName = tooltipColumnName;
	}

	public boolean isBaselayer() {
		return baselayer;
	}

	public void setBaselayer(boolean baselayer) {
		this.baselayer = baselayer;
	}
}
