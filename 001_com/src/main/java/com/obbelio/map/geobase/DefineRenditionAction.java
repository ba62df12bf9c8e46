package com.obbelio.map.geobase;

import com.obbelio.db.SQLParser2;
import com.obbelio.map.loader.ValidateRenditionCommand;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.util.RenditionUtil;
import com.obbelio.util.Tools;
import com.zalberio.dp.conn.ConnectionFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class DefineRenditionAction extends Action {

  private static final String QUOTE = "\"";

  private static final String NO_QUOTE = "";

  private static Log log = LogFactory.getLog(DefineRenditionAction.class);

  /**
   * This is the main action called from the Struts framework.
   * 
   * @param mapping
   *          The ActionMapping used to select this instance.
   * @param form
   *          The ActionForm (optional) bean for this request.
   * @param request
   *          The HTTP request we are processing.
   * @param response
   *          The HTTP response we are creating.
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {

    // set when the rendition column holds no value
    boolean emptyColumn = false;

    getLocale(request);

    getResources(request);

    ActionMessages errors = new ActionMessages();

    // Properties of the connection
    DefineRenditionForm defineRenditionForm = (DefineRenditionForm) form;
    // get the properties connection from tabCollector
    Properties dBconnectionProperties = (Properties) request.getSession()
        .getAttribute("dBconnectionProperties");

    String definitionMode = defineRenditionForm.getDefinitionMode();
    String manDefinition = defineRenditionForm.getManualDefinition();

    // si la chaine contient line on la met en minuscules et on remplace line par Pen
    if (manDefinition.toLowerCase().indexOf("line") != -1) {
      manDefinition = manDefinition.toLowerCase();
      manDefinition = Tools.replace(manDefinition, "line", "Pen");
    }
    String renditionColumn = "";
    /**
     * If the mode is column we wil get user rendition column.
     */
    if (definitionMode.equals("0")) {
      renditionColumn = defineRenditionForm.getRenditionColumn();
    }
    String rendition = "";
    String sqlQuery = "";

    String sequenceid = dBconnectionProperties.getProperty("sequenceid");

    // Verify if xy as a spatial column
    isXyAccessType(dBconnectionProperties);

    int intType = new Integer(definitionMode).intValue();

    switch (intType) {
    case 0: // column
      try {
        rendition = this.query(dBconnectionProperties, renditionColumn);
        if (rendition == null) {
          rendition = "";
        }
        if (rendition.equals("emptyRenditionColum")) {
          rendition = "";
          emptyColumn = true;
        }
      } catch (Exception e) {
        log.error("", e);
      }

      break;
    case 1: // manual
      rendition = manDefinition;
      break;
    case 2: // graphic selectors
      {
        VisualDescription vd;
        rendition = "";
        Symbol symbolSelector = (Symbol) (request.getSession().getAttribute(
            sequenceid + "_symbol"));
        if (symbolSelector != null) {
          rendition += symbolSelector.toString();
        }
        Pen penSelector = (Pen) (request.getSession().getAttribute(
            sequenceid + "_pen"));
        if (penSelector != null) {
          rendition += penSelector.toString();
        }
        Brush brushSelector = (Brush) (request.getSession().getAttribute(
            sequenceid + "_brush"));
        if (brushSelector != null) {
          rendition += brushSelector.toString();
        }

        dBconnectionProperties.setProperty("renditionType", "mapbasic");
        VisualDescription vd2 = new VisualDescription((Brush) request
            .getSession().getAttribute(sequenceid + "_brush"), (Line) request
            .getSession().getAttribute(sequenceid + "_line"), (Pen) request
            .getSession().getAttribute(sequenceid + "_pen"), (Symbol) request
            .getSession().getAttribute(sequenceid + "_symbol"));

        vd = vd2;
        dBconnectionProperties.put("renditionSelector", vd);
        
      }
      break;
    case 3: // no rendition
      // si l'utilisateur a choisi cette option c'est qu'il n'y a pas de
      // rendition disponible
      rendition = "";
      break;
    }

    /**
     * Si le mode est column ou manuel on vérifie que c'est du mapbasic ou
     * maxextreme valide.
     */
    if (intType == 0
        || intType == 1) {

      boolean isValidRendition = false;
      new Integer(dBconnectionProperties.getProperty("geoType")).intValue();
      // Validation du type de rendition
      isValidRendition = validateRendition(intType, dBconnectionProperties
          .getProperty("renditionType"), rendition, errors,
          dBconnectionProperties);
      if (emptyColumn) {
        isValidRendition = true;
      }
      if (isValidRendition == false) {

        // report any errors we have discovered back to the original form
        errors.add("formInvalidFieldErrorMessage", new ActionMessage(
            "error.com.obbelio.formInvalidFieldErrorMessage"));
        
        if(intType == 0)
          errors.add("renditionColumn", new ActionMessage(
            "error.com.obbelio.map.geobase.defineRenditionForm.renditionColumn"));
        else
          errors.add("manualRendition", new ActionMessage(
          "error.com.obbelio.map.geobase.defineRenditionForm.manualRendition"));
        
        log.error("dBconnectionProperties.size() sur fail="
            + dBconnectionProperties.size());
        String path = mapping.findForward(
            "/map.geobase.DefineRendition.fail").getPath();
        ActionForward actionForward = new ActionForward(path, false);

        saveErrors(request, errors);

        return actionForward;
      } else if (emptyColumn
          && dBconnectionProperties.getProperty("renditionType") == null) {
        errors.add("formInvalidFieldErrorMessage", new ActionMessage(
            "error.com.obbelio.formInvalidFieldErrorMessage"));
        errors
            .add(
                "renditionType",
                new ActionMessage(
                    "error.com.obbelio.map.geobase.DefineRenditionAction.selectRenditionType"));
        String path = mapping.findForward(
            "/map.geobase.DefineRendition.fail").getPath();
        ActionForward actionForward = new ActionForward(path, false);

        saveErrors(request, errors);

        return actionForward;

      } else if (dBconnectionProperties.getProperty("renditionType") != null
          && dBconnectionProperties.getProperty("renditionType").equals(
              "mapxtreme") && !emptyColumn) {
        // si c'est de  maxextreme on va creer la rendition
        RenditionUtil.create(rendition);

      }

      // create the full SQL query
      sqlQuery = createQuery(rendition, dBconnectionProperties, (renditionColumn.length() > 0));
    } else {
      // create the full SQL query
      sqlQuery = createQuery(rendition, dBconnectionProperties, (renditionColumn.length() > 0));
    }

    // Sauvegarde des paramètres de la requête
    if (dBconnectionProperties.getProperty("renditionType") != null
        && dBconnectionProperties.getProperty("renditionType").length() > 0) {
      saveProperties(definitionMode, manDefinition, renditionColumn, sqlQuery,
          dBconnectionProperties);
    }
    else {
      saveProperties(definitionMode, manDefinition, renditionColumn, sqlQuery,
          dBconnectionProperties);
    }

    // store in the session the properties table
    request.getSession().setAttribute("dBconnectionProperties",
        dBconnectionProperties);

    // Forward control to the specified success URI
    String path = mapping
        .findForward("/map.geobase.DefineRendition.success").getPath();
    return new ActionForward(path, true);

  }

  /**
   * Vérifie si la rendition est valide, mapbasic ou mapextreme.
   * Si elle est valide on set la clé renditionType.
   */
  private boolean validateRendition(int intType, String renditionType,
      String rendition, ActionMessages errors, Properties properties) {

    ValidateRenditionCommand vrc = new ValidateRenditionCommand();
    // Si c'est de type manuel mapbasic
    if (intType == 1) {
      boolean valide = vrc.validateMapBasicRendition(intType, rendition,
          errors);
      // si c'est valide mapbasic on set la propriété et on fait rien d'autre
      if (valide) {
        properties.setProperty("renditionType", "mapbasic");
        return true;
      }
      // Si ce n'est pas du mapbasic on vérifie si c'est du maxextreme
      else {
        boolean valideX = vrc.validateMapExtremeRendtion(intType, rendition, errors);
        if (valideX) {
          properties.setProperty("renditionType", "mapxtreme");
        }
        return valideX;
      }
    } // Sinon on valide sur les 2 cas
    else {
      // si la rendition n'est pas vide
      if (rendition.length() != 0) {
        // on valide si la colonne est en mapbasic
        boolean valide = vrc.validateMapBasicRendition(intType, rendition,
            errors);
        // si la colonne n'est pas en mapbasic on la vérifie
        // si elle est en maxextreme
        if (valide == false) {
          valide = vrc.validateMapExtremeRendtion(intType, rendition, errors);
          // si la rendition est du maxextreme valide
          if (valide) {
            // on set la propiété
            properties.setProperty("renditionType", "mapxtreme");
          }
        } else {
          properties.setProperty("renditionType", "mapbasic");
        }
        return valide;
      } else {
        errors
            .add(
                "renditionColumn",
                new ActionMessage(
                    "error.com.obbelio.map.geobase.defineRenditionAction.mapBasicOrSaxColumn"));
        return false;
      }
    }
  }

  /**
   * Method that select the rendition column if mode is column
   */
  private String query(Properties prop, String renditionColumn)
      throws Exception {
    String query;
    prop.setProperty("renditionColumn", renditionColumn);
    String accessType = prop.getProperty("accessType");
    HelperCommand helperCommand = AbstractHelperCommand
        .createHelperCommand(accessType);
    helperCommand.setProperties(prop);
    query = helperCommand.buildSelect();

    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    ResultSetMetaData rsmd = null;
    String name = prop.getProperty("name");
    String driver = prop.getProperty("driver");
    String user = prop.getProperty("user");
    String password = prop.getProperty("password");
    String url = prop.getProperty("url");
    Vector v = new Vector();
    // définit la valeur de rendition à null, pour eviter la valeur pour une
    // rendition inexistente de ce case
    String definition = "emptyRenditionColum";
    try {
      Class.forName(driver);
      if (url.indexOf("jdbc:mipool:") != -1) {
        connection = connection = ConnectionFactory
            .getConnection(url, new Properties());
      } else {
        connection = DriverManager.getConnection(url, user,
            password);
      }
      statement = connection.createStatement();
      resultSet = statement.executeQuery(query);

      String oldDefinition = null;
      // il peut y avoir des enregistrements sans rendition, on les saute
      while (resultSet.next() && definition.equals("emptyRenditionColum")) {

        definition = resultSet.getString(renditionColumn);
        if (definition != null) {
          oldDefinition = definition;
        }
        if (definition == null)
          definition = "emptyRenditionColum";
      }
    } catch (ClassNotFoundException e) {
      log.error("", e);
      throw e;
    } catch (SQLException e) {
      log.error("", e);
      throw e;
    } catch (Exception e) {
      log.error("", e);
      throw e;
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
        if (statement != null) {
          statement.close();
        }
        if (resultSet != null) {
          resultSet.close();
        }
      } catch (Exception ex) {
        log.error("", ex);
      }
    }
    // si la valeur de rendition est par defaut on consideri que la colonne ne
    // comporte pas de valeur
    if (definition.equals("emptyRenditionColum"))
      definition = null;
    if (definition == null) {
      return "emptyRenditionColum";
    } else
      return definition;
  }

  /**
   * Verify if the access type is the JDBC XY access type.
   */
  private boolean isXyAccessType(Properties prop) {
    String accessType = ((prop.getProperty("accessType") != null) ? prop
        .getProperty("accessType")
        : "");
    if (accessType.equals("jdbcXY")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Verfy if a given array contains an item
   * 
   * @param array
   * @param item
   * @return
   */
  private boolean containItem(String[] array, String item) {
    for (int i = 0; i < array.length; i++) {
      if (array[i].equals(item)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Create a query with support for rendition column
   * 
   * TODO: lead with rendition alias when modifying the field list. Now the easy
   * answer will be it's the "ID expression", the rendition value when we read
   * from the LDM instead of using an if to verify where we reference the rend
   * value.
   * 
   * @param definition
   * @param prop
   * @param rendColumn
   * @return
   */
  private String createQuery(String definition, Properties prop, boolean rendColumn) {
    String driver = prop.getProperty("driver");
    SQLParser2 sqlParser = new SQLParser2(prop.getProperty("query"));
    sqlParser.parse();
    String[] fields = (String[]) prop.get("selectedFields");
    String quote = NO_QUOTE;
    String fieldsQuote = NO_QUOTE;
    
    if (driver != null && driver.equals("org.postgresql.Driver")) {
      // Conditional addition
      quote = QUOTE;
      if (fields.length > 0 && !fields[0].contains("\"")) {
        fieldsQuote = QUOTE;
      }
    }

    String concatIds = "";
    String concatField = "";
    String[] idcolumns = (String[]) prop.get("idcolumns");
    for (int i = 0; i < fields.length; i++) {
      concatField = concatField + fieldsQuote + fields[i] + fieldsQuote + ","; 
    }

    for (int i = 0; i < idcolumns.length; i++) {
      if (!containItem(fields, idcolumns[i])) {
        concatField = concatField + quote + idcolumns[i] + quote + ",";
      }
    }

    if (prop.getProperty("spatialColumn") != null
        && !containItem(fields, prop.getProperty("spatialColumn"))) {
      concatField = concatField + quote 
          + prop.getProperty("spatialColumn")+ quote + ",";
    } 
    if (isXyAccessType(prop)) {
      String[] xy = {prop.getProperty("xcolumn"), prop.getProperty("ycolumn")};
      for (int i = 0; i < xy.length; i++) {
        if (!containItem(fields, xy[i]) && !containItem(idcolumns, xy[i])) {
          concatField = concatField + quote + xy[i] + quote + ",";
        }
      }
    }

    String sql = "";
    
    String where = sqlParser.getWhereClause() == null ? "" : 
      " WHERE " + sqlParser.getWhereClause();
    if (definition.length() > 0) {
      if (!rendColumn) {
        sql = "SELECT " + concatField + " "+ "'"+definition.replace('\'','"')+"' AS "+ quote +"REND_VAL_ALIAS" + quote + " from ";
      } else {
        int index = concatField.lastIndexOf(",");
        concatField = concatField.substring(0, index);
        sql = "SELECT " + concatField + " from ";
      }
    } else {
      int index = concatField.lastIndexOf(",");
      concatField = concatField.substring(0, index);
      sql = "SELECT " + concatField + " from ";
    }
    
    sql += sqlParser.getFromClause() + where;
    return sql;
  }

  /**
   * Sauvegarde les paramètres de la requête dans l'objet Properties
   */
  public void saveProperties(String definitionMode, String manDefinition,
      String renditionColumn, String sql, Properties prop) {
    if (sql != null) {
      String sqlTemp = "";
      if(sql.indexOf("REND_VAL_ALIAS") != -1)
        renditionColumn = "REND_VAL_ALIAS";
      if (sql.indexOf("REND_VAL_ALIAS") != -1
          && sql.indexOf("REND_VAL_ALIAS,") != -1) {
        int index = sql.indexOf("REND_VAL_ALIAS,");
        sqlTemp = sql.substring(0, index)
            + sql.substring(index + ("REND_VAL_ALIAS,").length());
        prop.put("query", sqlTemp);
      } else {
        prop.put("query", sql);
      }
    }
    String s = prop.getProperty("query");
    // si la requete ne contient pas déja la clé de rendition on la rajoute
    if (s.indexOf(renditionColumn) == -1) {
      int i0 = s.toLowerCase().indexOf(" from ");
      // on rajoute le select dans la requete
      s = s.substring(0, i0) + "," + renditionColumn + " "
          + s.substring(i0);
      prop.put("query", s);
    }
    if (definitionMode != null) {
      prop.setProperty("definitionMode", definitionMode);
    }
    if (manDefinition != null) {
      prop.setProperty("manDefinition", manDefinition);
    }
    if (prop.getProperty("renditionType") != null) {
      prop.setProperty("renditionType", prop.getProperty("renditionType"));
    }
    prop.remove("renditionColumn");

    if (renditionColumn != null && renditionColumn.length() > 0) {
      prop.setProperty("renditionColumn", renditionColumn);
    } else if (!"3".equals(definitionMode)) {
      prop.setProperty("renditionColumn", "REND_VAL_ALIAS");
    }
  }

}
