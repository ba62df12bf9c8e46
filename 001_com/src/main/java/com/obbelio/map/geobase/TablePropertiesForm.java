package com.obbelio.map.geobase;

import com.obbelio.util.Tools;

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
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form bean for the table properties page
 * 
 *  */
public class TablePropertiesForm extends ActionForm {
	private static Log log = LogFactory.getLog(TablePropertiesForm.class);

	// -------------------------------------------------------------------------
	// Instance Variables

	/**
	 * The id columns
	 */
	public String[] ids = new String[0];
	public String xcolumn ;
	public String ycolumn;
	public String spatial;
	public String spatialType;
	public String[] selectedFields =  new String[0];

	public String[] fieldsNum =  new String[0];
	public String[] fields;


	// -------------------------------------------------------------------------
	// Public Methods

	/**
	 * Reset bean properties to their default state, as needed. This method is
	 * called before the properties are repopulated by the controller.
	 * 
	 * @param mapping
	 *            The mapping used to select this instance
	 * @param request
	 *            The servlet request we are processing
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		request.setAttribute("check", "setted");
	}

	/**
	 * Validate the properties that have been set from this HTTP request, and
	 * return an <code>ActionErrors</code> object that encapsulates any
	 * validation errors that have been found. If no errors are found, return
	 * <code>null</code> or an <code>ActionErrors</code> object with no
	 * recorded error messages.
	 * 
	 * @param mapping
	 *            The mapping used to select this instance
	 * @param request
	 *            The servlet request we are processing
	 */
	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {
		Properties prop = (Properties) request.getSession().getAttribute(
				"dBconnectionProperties");

			File propsFile = new File(Tools.getString("filesHome"),
			"/WEB-INF/classes/com/obbelio/map/geobase/" + "wizard.properties");
			// load the wizard properties
			InputStream is = null;
			Properties props = new Properties();
			if (propsFile.exists()) {
				try {
					is = new FileInputStream(propsFile);
					props.load(is);
				} catch (IOException e) {
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}
		boolean invalideError = false;
		boolean emptyError = false;
		// Validate the fields in your form, adding
		// each error to errors as found.

		ActionErrors errors = new ActionErrors();

		// If this action is access from a jdbcDesc node, then the
		// Table properties page is the first one seen for a jdbc.
		// Required field = id columns
		if(props.getProperty("accessType."+prop.getProperty("accessType"))
			.equals(props.getProperty("accessType.jdbcDesc")))
		{	if (ids.length == 0) {

			errors.add("formEmptyFieldErrorMessage", new ActionMessage(
					"error.com.obbelio.formEmptyFieldErrorMessage"));
			errors.add("ids", new ActionMessage(
					"error.com.obbelio.map.geobase.tablePropertiesForm.ids"));
			request.setAttribute("errorsPresent", "yes");
			return errors;
			
			
		}
		return errors;
		}
		if (ids.length == 0) {
			errors.add("formEmptyFieldErrorMessage", new ActionMessage(
					"error.com.obbelio.formEmptyFieldErrorMessage"));
			errors.add("ids", new ActionMessage(
					"error.com.obbelio.map.geobase.tablePropertiesForm.ids"));
			request.setAttribute("errorsPresent", "yes");
			return errors;
		}

		// check whether the id columns are among the selected columns
		ArrayList vec = new ArrayList();
		
		if (selectedFields.length == 1 && selectedFields[0].indexOf(",") != -1)
			{
			StringTokenizer toke = new StringTokenizer(selectedFields[0], ",");
			int toks = toke.countTokens();
			selectedFields = new String[toks];
			
			for (int i = 0; i < toks; i++)
				{
				selectedFields[i] = toke.nextToken();
				}
			}
		if (selectedFields!=null && selectedFields.length >0)
			{
			for (int i = 0; i < selectedFields.length; i++)
				{
				vec.add(selectedFields[i]);
				}
			boolean flagID = true;
			if (ids!=null)
				{
				for (int j = 0; j < ids.length; j++)
					{
					if (!vec.contains(ids[j]))
						flagID = false;
					}
				}
			if (!flagID)
				{
				invalideError = true;
				errors.add("ids", new ActionMessage(
						"error.com.obbelio.map.geobase.tablePropertiesForm.ids"));
				}
			}
		if (selectedFields!=null && selectedFields.length == 0)
			{
			emptyError= true;
			errors
					.add("selectedFields",
							new ActionMessage(
									"error.com.obbelio.map.geobase.tablePropertiesForm.selectedFieldsIsEmpty"));
			request.setAttribute("errorsPresent", "yes");
			}
		
		if (!errors.isEmpty())
			{
		if(invalideError)
			errors.add("formInvalidFieldErrorMessage", new ActionMessage(
				"error.com.obbelio.formInvalidFieldErrorMessage"));
			if(emptyError)
				errors.add("formEmptyFieldErrorMessage", new ActionMessage(
						"error.com.obbelio.formEmptyFieldErrorMessage"));
		///there has beeen an error: added a parameter that may be used to set focus
		// to the first field in error
		request.setAttribute("errorsPresent", "yes");
			}
		return errors;

	}

	public String[] getIds() {
		return this.ids;
	}

	public void setids(String[] ids) {
		this.ids = ids;
	}

	public String getXcolumn() {
		return this.xcolumn;
	}

	public void setXcolumn(String xcolumn) {
		this.xcolumn = xcolumn;
	}

	public String getYcolumn() {
		return this.ycolumn;
	}

	public void setYcolumn(String ycolumn) {
		this.ycolumn = ycolumn;
	}

	public String getSpatial() {
		return this.spatial;
	}

	public void setSpatial(String spatial) {
		this.spatial = spatial;
	}
	public String getSpatialType() {
		return this.spatialType;
	}

	public void setSpatialType(String spatialType) {
		this.spatialType = spatialType;
	}

	public String[] getSelectedFields() {
		return this.selectedFields;
	}

	public void setSelectedFields(String[] selectedFeilds) {
		this.selectedFields = selectedFeilds;
	}
	public String[] getFieldsNum() {
		return this.fieldsNum;
	}

	public void setFieldsNum(String[] fieldsNum) {
		this.fieldsNum = fieldsNum;
	}
	public String[] getFields() {
		return this.fields;
	}

	public void setFields(String[] fields) {
		this.fields = fields;
	}
	public boolean valideDouble(String excol, HttpServletRequest request)
			{

		Properties prop = (Properties) request.getSession().getAttribute(
				"dBconnectionProperties");
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ResultSetMetaData rsmd = null;

		String sType = "serverName";

		String driver = prop.getProperty("driver");
		String user = prop.getProperty("user");
		String password = prop.getProperty("password");
		String url = prop.getProperty("url");
		String instanceValue = prop.getProperty("instance");
		String portValue = prop.getProperty("port");
		String tableNameValue = prop.getProperty("tableName");
		ArrayList vec = new ArrayList();
		try
			{
			Class.forName(driver);
			connection = DriverManager.getConnection(url, user,
					password);
			statement = connection.createStatement();
			String sQuery = "Select "+excol+" from "+tableNameValue;
			}
		catch (ClassNotFoundException e)
			{
			log.error("",e);
			return true;

			}
		catch (SQLException e)
			{
			log.error("",e);
			return true;
			}
		catch (Exception e)
			{
			log.error("",e);
			return true;
			}
		finally
			{
			try
				{
				if (connection!=null)
				connection.close();
				if (statement!=null)
				statement.close();
				if (resultSet!=null)
				resultSet.close();
				}
				catch (Exception ex)
				{
				log.error("",ex);	
			}
			}

		return true;

	}

}
