/*
 * Lists navigation hit statistics for one group chosen by the request's group parameter. The SQL
 * text is read from a properties source, and each result row becomes a NavHitBean. The list and
 * the group name are put on the request before forwarding to the default view.
 */
package com.obbelio.map.log.struts;

import com.obbelio.map.db.StatsDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NavHitLogAction extends Action {

public ActionForward execute(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response) throws Exception {
  
  Connection db = StatsDataSource.getDataSource().getConnection();
  List<NavHitBean> navHitBeans = new ArrayList<NavHitBean>();
  
  try {
    // The property key is built from the group parameter, e.g. group=daily reads key "group.daily"
    // under the NavHitsLogger section.
    String sql = StatsDataSource.getSQLProperty("com.obbelio.map.log.NavHitsLogger", "group." + request.getParameter("group"));    
    Statement statement = db.createStatement();
    try {
    ResultSet rs = statement.executeQuery(sql);
    while (rs.next()) {
      NavHitBean bean = new NavHitBean();
      bean.setGroup(rs.getString("hit_group"));
      // Month values are padded to two digits so "3" becomes "03"; an already two-digit "11" is
      // left as is.
      bean.setMonth(StringUtils.leftPad(rs.getString("mois"),2,'0'));
      bean.setYear(rs.getString("annee"));
      bean.setWorkspace(rs.getString("workspace_key"));
      bean.setTotal(rs.getInt("total"));
      bean.setEmbed(rs.getInt("embed"));
      bean.setConsole(rs.getInt("console"));
      navHitBeans.add(bean);
    }
    } finally {
      // The inner finally closes the statement even when the query or reading a row throws.
      statement.close();
    }
    
    // The list is set even when the query returns no rows, so the view receives an empty list
    // rather than no attribute.
    request.setAttribute("navHitBeans", navHitBeans);
    request.setAttribute("group", request.getParameter("group"));
    
    return mapping.findForward("default");
    
  } finally {
    
    if (db != null) {
      try {
        // Errors from closing are swallowed so they cannot replace the forward being returned or
        // an exception already in flight.
        db.close();
      } catch (Exception e) {
      }
    }
    
  }
  
  }

}
