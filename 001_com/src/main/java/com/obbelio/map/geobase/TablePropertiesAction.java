package com.obbelio.map.geobase;

import com.obbelio.db.SQLParser2;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.util.Tools;
import com.zalberio.dp.conn.ConnectionFactory;
import com.zalberio.mapj.FeatureLayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.jdom.IllegalDataException;

/**
 * Implementation of <strong>Action </strong> that validates table properties 
 * of database
 * 
 *  */
public class TablePropertiesAction extends Action {
	private static Log log = LogFactory.getLog(TablePropertiesAction.class);
	/**
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it).
	 * Return an <code>ActionForward</code> instance describing where and how
	 * control should be forwarded, or <code>null</code> if the response has
	 * already been completed.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 * 
	 * @exception IOException
	 *                if an input/output error occurs
	 * @exception ServletException
	 *                if a servlet exception occurs
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		try {

			Locale locale = getLocale(request);
			getResources(request);

			ActionErrors errors = new ActionErrors();
			// grab the current user prefs
			Properties prop = (Properties)request.getSession()
				.getAttribute("dBconnectionProperties");
			if (prop==null)
				prop = new Properties();
			String accessType = prop.getProperty("accessType", "");
			// Extract attributes we will need
			TablePropertiesForm TablePropertiesform = (TablePropertiesForm)form;
			
			String[] ids =TablePropertiesform.getIds();
			String[] selectedFields =TablePropertiesform.getSelectedFields();
			String x =TablePropertiesform.getXcolumn();
			String y =TablePropertiesform.getYcolumn();
			String spatialValue =TablePropertiesform.getSpatial();
			String spatialTypeValue = TablePropertiesform.getSpatialType();
			
			if (ids!=null)
				prop.put("idcolumns",ids);
			else if ((prop.get("idcolumns")!=null))
				prop.remove("idcolumns");
			if (accessType.equals("jdbcDesc"))
				prop.remove("idcolumns");
			if (selectedFields!=null)
				prop.put("selectedFields",selectedFields);
			else if ((prop.get("selectedFields")!=null))
				prop.remove("selectedFields");
			if (x!=null)
				prop.put("xcolumn",x);
			else if ((prop.get("xcolumn")!=null))
				prop.remove("xcolumn");
			if (y!=null)
				prop.put("ycolumn",y);
			else if ((prop.get("ycolumn")!=null))
				prop.remove("ycolumn");
			if (spatialValue!=null && spatialValue.length()>0)
				prop.put("spatialColumn",spatialValue);
			else if ((prop.get("spatialColumn")!=null))
				prop.remove("spatialColumn");
			if (spatialTypeValue!=null)
				prop.put("spatialType",spatialTypeValue);
			else if ((prop.get("spatialType")!=null))
				prop.remove("spatialType");
			
			

			//for x/y tables ensure that the user has selected
			//a valid numeric column
 			if(TablePropertiesform.getXcolumn() != null && 
 					!"".equals(TablePropertiesform.getXcolumn()))
 				{
 				try
 					{
 					validateNANFieldType(prop, TablePropertiesform.getXcolumn());
 					}
 				catch (SQLException nfe)
 					{
 					log.error("",nfe);
					errors.add("formInvalidFieldErrorMessage",
							new ActionMessage("error.com.obbelio.formInvalidFieldErrorMessage"));
 					errors.add("xcolumn",new ActionMessage(
 							"error.com.obbelio.map.geobase.tablePropertiesAction.xNan"));
 					String path = mapping.findForward("/map.geobase.TableProperties.fail").getPath();  
			 		// Forward control to the fail page
			 		ActionForward actionForward = new ActionForward(path,false);
			 		saveErrors(request, errors);
			 		log.error("",nfe);
			 		return actionForward;
 					}
				}
			if(TablePropertiesform.getYcolumn() != null && 
 					!"".equals(TablePropertiesform.getYcolumn()))
				{
 				try
					{
	 				validateNANFieldType(prop, TablePropertiesform.getYcolumn());
					}
 				catch (SQLException nfe)
				{
					log.error("",nfe);
					errors.add("formInvalidFieldErrorMessage",
						new ActionMessage("error.com.obbelio.formInvalidFieldErrorMessage"));
					errors.add("ycolumn",new ActionMessage(
						"error.com.obbelio.map.geobase.tablePropertiesAction.yNan"));
					String path = mapping.findForward("/map.geobase.TableProperties.fail").getPath();  
		 			// Forward control to the fail page
			 		ActionForward actionForward = new ActionForward(path,false);
	 				saveErrors(request, errors);
	 			log.error("",nfe);
	 			return actionForward;
	 			}
				}		
			int geoType = -1;
			request.getSession().setAttribute("dBconnectionProperties",prop);
			
			File propsFile = new File(Tools.getString("filesHome"),
			"/WEB-INF/classes/com/obbelio/map/geobase/" + "wizard.properties");
			// load the wizard properties
			InputStream is = null;
			Properties props = new Properties();
			if (propsFile.exists()) {
				try {
					is = new FileInputStream(propsFile);
					props.load(is);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}

			String className = props.getProperty("accessType."+accessType+
					".data.provider.helper.class");
			if (!accessType.equals("jdbcDesc")) {
				HelperCommand helper = null;

				try {
					helper = (HelperCommand) Class.forName(className)
							.newInstance();
				} catch (NullPointerException e) {
					log.error("",e);
					errors.add("nullPointerException",
							new ActionMessage(
							"error.com.obbelio.map.geobase.tablePropertiesAction.nullPointerException"));
					String path = mapping.findForward("/map.geobase.TableProperties.fail").getPath();  
			 		// Forward control to the fail page
			 		ActionForward actionForward = new ActionForward(path,false);
			 		saveErrors(request, errors);
			 		return actionForward;
				} catch (Exception e) {
					log.error("",e);
					errors.add("dataProvider",
							new ActionMessage(
							"error.com.obbelio.map.geobase.tablePropertiesAction.dataProvider"));
					String path = mapping.findForward("/map.geobase.TableProperties.fail").getPath();  
			 		// Forward control to the fail page
			 		ActionForward actionForward = new ActionForward(path,false);
			 		saveErrors(request, errors);
			 		return actionForward;
				}
				try{
				// retrieve the layer
				helper.setProperties(prop);
				FeatureLayer layer = helper.getLayer();
				
				// determine what the geo type is for this layer (if spatial)
				if (x != null && x.trim().length() > 0)
					{
					geoType = 1;
					}
				else
					{
					geoType = MapJUtil.getGeometryType(layer);
					}
				String mess = validateJDBCXYTable(prop, layer, locale);
				if (mess != null)
					{
					errors.add("selectedFields", new ActionMessage(
						"error.com.obbelio.map.geobase.tablePropertiesAction.invalidColumn",mess));
					saveErrors(request, errors);
					request.setAttribute("errorsPresent", "yes");
					errors.add("formInvalidFieldErrorMessage",
						new ActionMessage("error.com.obbelio.formInvalidFieldErrorMessage"));
					return mapping.findForward("/map.geobase.TableProperties.fail");
					}
				}
				catch (IllegalDataException ede)
					{
					// consider this valid but not mappable data
					prop.put("geoType",new Integer(geoType).toString());
					request.getSession().setAttribute("dBconnectionProperties",prop);
					String path = "";
					if (TablePropertiesform.getSelectedFields() != null
							&& TablePropertiesform.getSelectedFields().length!=0)
							{ 
							//	Forward control to the Success
							path = mapping.findForward("/map.geobase.TableProperties.success")
							.getPath();
							}
						else
							{
							//	 Forward control to the Coordinate System page
							path = mapping.findForward("/map.geobase.TableProperties.toCoordSys")
								.getPath();	
							String paramsToCoordSys = "&projectionTypes=";
							
							path = path+"?"+paramsToCoordSys;
							}
					return new ActionForward(path, true);
					}
				catch (Exception e)
					{
					log.error("",e);
						errors.add("formInvalidFieldErrorMessage",
								new ActionMessage("error.com.obbelio.formInvalidFieldErrorMessage"));
						errors.add("spatial", new ActionMessage(
								"error.com.obbelio.map.geobase.tablePropertiesAction.spatialField"));
					String path = mapping.findForward("/map.geobase.TableProperties.fail").getPath();  
			 		// Forward control to the fail page
			 		ActionForward actionForward = new ActionForward(path,false);
			 		saveErrors(request, errors);
			 		return actionForward;
				}

			}
			prop.put("geoType", new Integer(geoType).toString());

			request.getSession().setAttribute("dBconnectionProperties",prop);
			String path = "";
			// a table without geometry (jdbcDesc) has no rendition: its .TAB keeps neither query nor rendition
			if (TablePropertiesform.getSelectedFields() != null
					&& TablePropertiesform.getSelectedFields().length!=0
					&& !accessType.equals("jdbcDesc"))
					{ 
					//	Forward control to the Success
					path = mapping.findForward("/map.geobase.TableProperties.success")
					.getPath();
					}
				else
					{
					//	 Forward control to the Coordinate System page
					path = mapping.findForward("/map.geobase.TableProperties.toCoordSys")
						.getPath();	
					String paramsToCoordSys = "&projectionTypes=";
					
					path = path+"?"+paramsToCoordSys;
					}
			
			return new ActionForward(path, true);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	// validater for jdbc connections:
	private double validateNANFieldType(Properties props, String sXOrYColumn)
		throws Exception
		{
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ResultSetMetaData rsmd = null;

			String sDataType = props.getProperty("name");
			String driver = props.getProperty("driver");
			String user = props.getProperty("user");
			String password = props.getProperty("password");
			String url = props.getProperty("url");
			String tableNameValue = props.getProperty("table");
			Vector vec = new Vector();
			SQLParser2 parser;
			parser = new SQLParser2(props
					.getProperty("query"));
			parser.parse();
			String sQuery = "Select * from "+parser.getFromClause();
	
		double sNan = 0.0;
		
		try
			{
			Class.forName(driver);
			if(url.indexOf("jdbc:mipool:") != -1)
				connection = ConnectionFactory.getConnection(url, new Properties());
			else
				connection = DriverManager.getConnection(url, user, password);
			
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sQuery);
			int columnIndex = resultSet.findColumn(sXOrYColumn);
			if (resultSet.next())
				{
				sNan = resultSet.getDouble(columnIndex);
				}			
			}
		finally
			{
			try
				{
				if (resultSet!=null)
					resultSet.close();
				if (statement!=null)
				statement.close();
				}
				catch (Exception ex)
				{
				log.error("",ex);	
			}
		try
				{
				if (connection!=null)
					connection.close();
				}
				catch (Exception ex)
				{
				log.error("",ex);	
			}
		
		}
		return sNan;
	}
	// Basic validator for jdbc/xy tables only. See if we can load it; returns
	// an error message for an unrecognized column type, otherwise null.
	private String validateJDBCXYTable(Properties prop, FeatureLayer layer, Locale locale) {
		try {
			// try getting the tableInfo to see if the table can be loaded
			layer.getTableInfo();

		} catch (Exception e) {
			String url = prop.getProperty("url");
			//if we're using a MI pooled connection, release it now
			if(url.indexOf("jdbc:mipool:") != -1)
				{
				try
					{
					Connection con = ConnectionFactory.getConnection(url, new Properties());
					con.close();
					ConnectionFactory.putConnection(con);
					}
				catch (Exception ee)
					{
					log.error("",ee);
					}
					}
			if (e.getMessage().indexOf("Unrecognized jdbc column") != -1) {
				int index = e.getMessage().indexOf(", in query:");
				String errorMessage = e.getMessage().substring(0, index);
				ResourceBundle rb = ResourceBundle.getBundle(
						"com.obbelio.map.publisher.LocalString", locale);
				String error = rb.getString("error.unrecognized.column.type");

				error = error.replace("{0}", errorMessage.substring(errorMessage.indexOf("column:")+7));
				return error;
			}
			else
				{
				log.error("",e);
				}
			
		}
		
		
		return null;
	}

}
