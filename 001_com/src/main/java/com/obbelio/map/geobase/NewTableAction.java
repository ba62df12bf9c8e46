package com.obbelio.map.geobase;

import com.obbelio.map.db.RootReference;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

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

/**
 * Cette classe Action recupere les argument passe a la jsp
 * et remplie le java bean afin de creer le fichier tab mapinfo. 
 * Elle creer le objet helper necessaire selon le driver de 
 * communication selectionner par l'utilisateur a la page jsp. Il envoie 
 * ensuite le formulaire a la section de double postage afin                              
 * d'eviter que l'utilisateur prenne cette page avec le bouton precedent
 * de sont client web. Il rempli le java bean de la page de double postage
 * 
 *
 */
public class NewTableAction extends Action {

	private static Log log = LogFactory.getLog(NewTableAction.class);

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)

            throws IOException, ServletException {


		ActionMessages errors = new ActionMessages();

        Properties sessionProperties = (Properties) request.getSession().getAttribute("dBconnectionProperties");

        NewTableForm newTableForm = (NewTableForm) form;

        //on deduit le type d'acces a partir du formulaire
        String accessType = newTableForm.getDbAccessType();

        if (accessType != null && !accessType.equals(ResourceBundle.getBundle("com.obbelio.map.geobase.LocalString",(Locale)request.getSession().getAttribute("preferredLocale")).getString("ui.base.geobase.newTableContent.selectAccessType"))){
            // On l'ajoute la propriete du type d'acces 
            sessionProperties.put("accessType",accessType);

            String table = newTableForm.getDbTableNameList();

            if (table != null)
                sessionProperties.put("table",table);

            String sql = newTableForm.getQuery();
            sessionProperties.put("query",sql);

            String newMapInfoFileName = newTableForm.getNewMapInfoFileName();
            sessionProperties.put("newMapInfoFileName",newMapInfoFileName);

            HelperCommand helperCommand = null;
            List columnsName = null;
            try {
                helperCommand = AbstractHelperCommand.createHelperCommand(accessType);

                helperCommand.setProperties(sessionProperties);

                columnsName = helperCommand.getColumns();

            } catch (SQLException sqle) {
                errors.add("formInvalidFieldErrorMessage",
                       new ActionMessage(
                       "error.com.obbelio.formInvalidFieldErrorMessage"));
                errors.add("query",
                       new ActionMessage(
                       "error.com.obbelio.map.geobase.newTable.sqlException"));
                String path = mapping.findForward("/map.geobase.NewTable.fail").getPath();
                ActionForward actionForward = new ActionForward(path, false);
				saveErrors(request, errors);
                log.error("", sqle);
				return actionForward;
            } catch (ClassNotFoundException cnfe) {
                errors.add("query",
                       new ActionMessage(
                       "error.com.obbelio.map.geobase.newTable.cnfException"));
                String path = mapping.findForward("/map.geobase.NewTable.fail").getPath();
                ActionForward actionForward = new ActionForward(path, false);
				saveErrors(request, errors);
                log.error("", cnfe);
				return new ActionForward(mapping.getInput());
            }catch (Exception e) {
                errors.add("query",
                       new ActionMessage(
                       "error.com.obbelio.map.geobase.newTable.indeteminatedFail"));
                String path = mapping.findForward("/map.geobase.NewTable.fail").getPath();
                ActionForward actionForward = new ActionForward(path, false);
				saveErrors(request, errors);
                log.error("", e);
                return actionForward;
            }


            // On verifie que le fichier que l'utilisateur veut creer n'existe pas sinon il y aura ecrasage de fichier...WARNING!!!!!
			if (nameFileExist(sessionProperties))
			{
				 errors.add("newMapInfoFileName",
                       new ActionMessage("error.com.obbelio.map.geobase.newTable.tableNameExist"));
                String path = mapping.findForward("/map.geobase.NewTable.fail").getPath();
                ActionForward actionForward = new ActionForward(path, false);
				if(!errors.isEmpty())
                // add formInvalid message only if there are errors
					errors.add("formInvalidFieldErrorMessage",
					                   new ActionMessage(
					                   "error.com.obbelio.formInvalidFieldErrorMessage"));
				saveErrors(request, errors);
				return actionForward;
			}
				
				request.getSession().removeAttribute("allTableNames") ;
			
			request.getSession().setAttribute("helperCommand", helperCommand);

			request.getSession().setAttribute("dBconnectionProperties", sessionProperties);


			File fileProp = new File(Tools.getString("filesHome"), "/WEB-INF/classes/com/obbelio/map/geobase/wizard.properties") ;
			InputStream is = null ;

			Properties propwiz = new Properties() ;
			if (fileProp.exists())
			{
				try {
					is = new FileInputStream(fileProp) ;
					propwiz.load(is) ;
				} 
				catch (IOException ex) 
				{
				}
				finally 
				{
					if (is != null) 
					{
						try {
							 is.close() ;
						}
						catch (IOException ex) 
						{}
					}
				}
			}

			if(columnsName.size() == 1 && accessType.equals(propwiz.getProperty("accessType.jdbcXY")))
			{
				// on a pas asser de champs pour ccreer une table -- neant 
				 errors.add("noNumericColumn",
                       new ActionMessage("error.com.obbelio.map.geobase.newTableAction.noNumericColumn"));
                String path = mapping.findForward("/map.geobase.NewTable.fail").getPath();
                ActionForward actionForward = new ActionForward(path, false);
				if(!errors.isEmpty())
					errors.add("formInvalidFieldErrorMessage",
					                   new ActionMessage(
					                   "error.com.obbelio.formInvalidFieldErrorMessage"));
				saveErrors(request, errors);
				return actionForward;
			}
			// si jdbcDesc rediriger vers la page de selection des champs
			String path = "" ;
			if(accessType.equals("jdbcDesc"))
			{
				path = mapping.findForward("/map.geobase.NewTable.success1").getPath();
				path += "?fieldsNum=&ids="; 
			}
			else
				path = mapping.findForward("/map.geobase.NewTable.success").getPath();
            return new ActionForward(path, true);
		}//end if

		errors.add("accessTypeErrorMessage",
                       new ActionMessage("error.com.obbelio.map.geobase.newTableAction.accessType"));

        String path = mapping.findForward("/map.geobase.NewTable.fail").getPath();

    	ActionForward actionForward = new ActionForward(path, false);

		saveErrors(request, errors) ;

        return actionForward;
    }


	/**
	 * Cette methode permet de verifier si le nom que l'utilisateur a selectionner existe deja dans le dossier
	 *
	 */
	private boolean nameFileExist(Properties prop) throws IOException
	{
		// get properties folder and fileName  
		String folder = URLDecoder.decode((String)prop.get("folder"), "utf-8");
		String root = URLDecoder.decode((String)prop.get("root"), "utf-8");
		try
	    {
        	folder=RootReference.getAbsolutePath(root,folder);
		}
        catch (Exception serverError)
	    {
           log.error("",serverError) ;
           return true ;
        }
 

		File file = new File(folder,prop.get("newMapInfoFileName")+".TAB") ;
		file = file.getCanonicalFile();
		if(!file.exists())
			return false ;
		else if(file.exists() && prop.getProperty("rewrite") == null)
			return true ;
		else if(file.exists() && file.compareTo(new File(folder,prop.getProperty("rewrite")+".TAB").getCanonicalFile())== 0)
			return false ;
		return true ;
	}
}
