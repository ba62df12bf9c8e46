package com.obbelio.map.dp.dbgml;

import com.obbelio.map.geobase.TablePropertiesForm;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Adds the four bounding-box column names to the base table properties form.
 */
public class DBGMLExtraTablePropertiesForm extends TablePropertiesForm {

  public String xmin;
  public String ymin;
  public String xmax;
  public String ymax;

  /**
   * Copies the source form's values by plain assignment, so mutable values are shared with it, not
   * duplicated.
   */
  public DBGMLExtraTablePropertiesForm(TablePropertiesForm tablePropertiesForm) {
    this.fields = tablePropertiesForm.fields;
    this.ids = tablePropertiesForm.ids;
    this.xcolumn = tablePropertiesForm.xcolumn;
    this.ycolumn = tablePropertiesForm.ycolumn;
    this.spatial = tablePropertiesForm.spatial;
    this.selectedFields = tablePropertiesForm.selectedFields;
    this.fieldsNum = tablePropertiesForm.fieldsNum;
  }

  public DBGMLExtraTablePropertiesForm() {
  }

  /**
   * Does not clear xmin, ymin, xmax or ymax; it only marks the request with "check".
   */
  public void reset(ActionMapping mapping, HttpServletRequest request) {
    request.setAttribute("check", "setted");
  }

  /**
   * Reports at most one error and stops at the first repeated column. For example, with xmin "A",
   * ymin "B" and xmax "A", only xmax is reported.
   */
  public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

    ActionErrors errors = new ActionErrors();

    // Each bound column must differ from the ones chosen before it
    Set distinctXysetted = new HashSet();
    // HashSet accepts null, so two unset columns count as a reuse. If xmin and ymin are both null,
    // ymin is reported.
    distinctXysetted.add(xmin);
    if (distinctXysetted.contains(ymin)) {
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("CannotReuseColumn", "ymin", ymin));
      return errors;
    }
    distinctXysetted.add(ymin);
    if (distinctXysetted.contains(xmax)) {
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("CannotReuseColumn", "xmax", xmax));
      return errors;
    }
    distinctXysetted.add(xmax);
    if (distinctXysetted.contains(ymax)) {
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("CannotReuseColumn", "ymax", ymax));
      return errors;
    }
    distinctXysetted.add(ymax);

    return errors;

  }

  /**
   * @return Returns the xmin.
   */
  public String getXmin() {
    return xmin;
  }

  /**
   * @param xmin The xmin to set.
   */
  public void setXmin(String xmin) {
    this.xmin = xmin;
  }

  /**
   * @return Returns the ymin.
   */
  public String getYmin() {
    return ymin;
  }

  /**
   * @param ymin The ymin to set.
   */
  public void setYmin(String ymin) {
    this.ymin = ymin;
  }

  /**
   * @return Returns the xmax.
   */
  public String getXmax() {
    return xmax;
  }

  /**
   * @param xmax The xmax to set.
   */
  public void setXmax(String xmax) {
    this.xmax = xmax;
  }

  /**
   * @return Returns the ymax.
   */
  public String getYmax() {
    return ymax;
  }

  /**
   * @param ymax The ymax to set.
   */
  public void setYmax(String ymax) {
    this.ymax = ymax;
  }

}
