package com.obbelio.map.tools.hotlink;

public interface HotLinkString {

	public static final String PREFIX = "com.obbelio.map.tools.hotlink.";
	public static final String TOOLTIPS_SUFFIX = ".tooltip";
	public static final String HOTLINK_SUFFIX = ".hotlink";    // nom du champ défini par l'usager
    public static final String DESCRIPTION_SUFFIX = ".description"; // description du champ
    public static final String SELECTION_TYPE_SUFFIX = "selectionType";
    public static final String HOTLINK_TARGET_SUFFIX = "target";    // _blank, _self, _parent, _top (frame)
    public static final String HOTLINK_ACTIF = ".hotlink.enabled";
    public static final String TOOLTIPS_ACTIF = ".tooltip.enabled";

}
