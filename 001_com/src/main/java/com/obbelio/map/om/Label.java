/*
 * Serializable, cloneable settings for drawing labels: font, pen, alignment, offset, line type,
 * placement flags, zoom range, transparency override, follow-path percentage, a declaration string
 * and a list of LabelOverride entries. Most flags start false; duplicates starts true, both
 * alignments start at CENTER, and alpha and followPathOver start at -1. getDefaultLabel hands out
 * a clone of a static template, so callers can edit it freely. clone gives the copy its own zoom
 * range, font and pen.
 */
package com.obbelio.map.om;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Label implements Serializable, Cloneable {

	private static Log log = LogFactory.getLog(Label.class);
	
	//	Check wether the structure of the class stays the same, and add
	// majorVersion.minorVersion comment of last change there.
	static final long serialVersionUID = -7985198455416756656L;

	public static final String LABEL_FOLLOW_PATH = "Follow Path";
	public static final String LABEL_FOLLOW_PATH_OVER = "Percent Over";
	
	/**
	 * The DEFAULT codes are separate from the explicit ones, and new labels use CENTER, not
	 * DEFAULT.
	 */
	public static final Integer HORIZ_ALIGN_DEFAULT = new Integer(9);
	public static final Integer HORIZ_ALIGN_CENTER = new Integer(2);
	public static final Integer HORIZ_ALIGN_LEFT = new Integer(1);
	public static final Integer HORIZ_ALIGN_RIGHT = new Integer(3);

	public static final Integer VERT_ALIGN_DEFAULT = new Integer(19);
	public static final Integer VERT_ALIGN_BASELINE = new Integer(10);
	public static final Integer VERT_ALIGN_BOTTOM = new Integer(13);
	public static final Integer VERT_ALIGN_CENTER = new Integer(12);
	public static final Integer VERT_ALIGN_TOP = new Integer(11);
	
	/**
	 * Values for lineType; a new label has 0, the none value.
	 */
	public static final int miLineTypeNone = 0;
	public static final int miLineTypeSimple = 1;
	public static final int miLineTypeArrow = 2;

	private int lineType;

	private Font font = new Font ("SansSerif",0,9,0);
	private String withSQL;
	private boolean parallel;
	private boolean labelFollowingPath;
	private boolean auto;
	private boolean duplicates = true;
	private int offset;
	private boolean visibility;

	private boolean overlap;
	private int maxLabels;

	private Pen pen = Pen.getDefaultPen();

	public boolean getAuto() {
		return auto;
	}

	/**
	 * Paired with setDuplicates.
	 */
	public boolean getDuplicate() {
		return duplicates;
	}

	public Font getFont() {
		return font;
	}


	public int getLineType() {
		return lineType;
	}

	public int getOffset() {
		return offset;
	}

	public boolean getOverlap() {
		return overlap;
	}

	public boolean getParallel() {
		return parallel;
	}
	
	public boolean getLabelFollowingPath() {
		return labelFollowingPath;
	}

	public ZoomRange getZoomRange() {
		return zoomRange;
	}

	public Pen getPen() {
		return pen;
	}


	public boolean getVisibility() {
		return visibility;
	}

	public String getWithSQL() {
		return withSQL;
	}

	public void setFont(Font font) {
		this.font = font;
	}
	
	public void setLineType(int lineType) {
		this.lineType = lineType;
	}
	
	public void setParallel(boolean parallel) {
		this.parallel = parallel;
	}
	
	public void setLabelFollowingPath(boolean labelFollowingPath) {
		this.labelFollowingPath = labelFollowingPath;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public void setOverlap(boolean overlap) {
		this.overlap = overlap;
	}

	public void setDuplicates(boolean duplicates) {
		this.duplicates = duplicates;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setPen(Pen pen) {
		this.pen = pen;
	}

	public void setVisibility(boolean visibility) {
		 this.visibility = visibility;
	}


	/**
	 * Paired with getWithSQL.
	 */
	public void setWith(String withSQL) {
		this.withSQL = withSQL;
	}

	private ZoomRange zoomRange;

	public void setZoomRange(ZoomRange zoomRange) {
		this.zoomRange = zoomRange;
	}
	
	private int alpha = -1;	//0-255, -1 means pen transparency is not overridden.
	
	private Integer verticalAlignment = VERT_ALIGN_CENTER;
	public Integer getVerticalAlignment(){
		return this.verticalAlignment;
	}
	public void setVerticalAlignment(Integer align){
		this.verticalAlignment = align;
	}

	private Integer horizontalAlignment = HORIZ_ALIGN_CENTER;
	public Integer getHorizontalAlignment(){
		return this.horizontalAlignment;
	}
	public void setHorizontalAlignment(Integer align){
		this.horizontalAlignment = align;
	}
	
	/**
	 * Object.clone copies fields shallowly, so font and pen (which must be non-null) are cloned
	 * here. The final overrides list cannot be reassigned, so the clone and the original share it.
	 */
	public Object clone() throws CloneNotSupportedException {
	    Label label = (Label) super.clone();
	    if (zoomRange != null) {
	    	label.zoomRange = (ZoomRange) zoomRange.clone();
	    }
		label.font = (Font)font.clone();
		label.pen = (Pen)pen.clone();
	    return label;
	}
	
	/**
	 * Created once when the class loads; getDefaultLabel returns clones so the template itself is
	 * never changed.
	 */
	private static final Label _DEFAULT = new Label();
	public static Label getDefaultLabel(){
		// If cloning fails, the error is logged and null is returned, so callers must be ready for
		// null.
		try {
			return (Label)_DEFAULT.clone();
		}
		catch (Exception e){
			log.error("", e);
			return null;
		}
	}
	
	private int followPathOver = -1;
	private boolean autoRetry;
	
	public int getFollowPathOver() {
		return followPathOver;
	}
	public void setFollowPathOver(int followPathOver) {
		this.followPathOver = followPathOver;
	}
	public boolean isAutoRetry() {
		return autoRetry;
	}
	public void setAutoRetry(boolean autoRetry) {
		this.autoRetry = autoRetry;
	}
	public int getAlpha() {
		return alpha;
	}
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
	
	/**
	 * A live list that callers fill through getOverrides.
	 */
	private final List<LabelOverride> overrides = new ArrayList<LabelOverride>();
	
	public List<LabelOverride> getOverrides() {
		return overrides;
	}
	
	private String declaration;

	public String getDeclaration() {
		return declaration;
	}
	public void setDeclaration(String declaration) {
		this.declaration = declaration;
	}
	
	
}
