/*
 * Handles the upload of an activation file: its bytes go to InfoUtil, which returns an InfoBean
 * that is installed and written back through InfoUtil only if it is valid and not expired. The
 * bean and any error code are put on the request and the default view is shown.
 */
package com.obbelio.map.system.maintenance.licence.struts;

import com.obbelio.map.system.maintenance.licence.FileActivationForm;
import com.obbelio.util.InfoBean;
import com.obbelio.util.InfoUtil;

import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class AddNewLicenceAction extends Action {


   public AddNewLicenceAction() {
      super();
   }

   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) throws Exception {
      
      FileActivationForm myForm = (FileActivationForm) form;
      FormFile file = myForm.getFileActivation();
      InfoBean decryptedBean = InfoUtil.readEncryptedActivationFile(file.getFileData());
      
      // A rejected file reaches neither InfoUtil call, so nothing is stored for it.
      if (decryptedBean.getValid() && !decryptedBean.getExpired()) {
         InfoUtil.setInfoBean(decryptedBean);
         InfoUtil.writeEncryptedInfoFile(decryptedBean);
      }
      
      // Validity is checked first, so a bean that is both invalid and expired reports only
      // notValid; success sets no error attribute.
      if(!decryptedBean.getValid()) {
         request.setAttribute("error", "notValid");
      } else if(decryptedBean.getExpired()) {
         request.setAttribute("error", "expired");
      }
      
      // Set in every case, so the view can show the file's details on failure as well.
      request.setAttribute("infoBean", decryptedBean);

      return mapping.findForward("default");
   }
   
   private boolean verifyNewExpirationDate(String newDate, String currentDate) {
      
      String[] newS = newDate.split("-", -1);
      String[] curS = currentDate.split("-", -1);
   
      GregorianCalendar newCal = new GregorianCalendar(Integer.valueOf(newS[0]), Integer.valueOf(newS[1])-1, Integer.valueOf(newS[2]));
      GregorianCalendar curCal = new GregorianCalendar(Integer.valueOf(curS[0]), Integer.valueOf(curS[1])-1, Integer.valueOf(curS[2]));
      
      return newCal.getTimeInMillis() > curCal.getTimeInMillis();
   }

}
