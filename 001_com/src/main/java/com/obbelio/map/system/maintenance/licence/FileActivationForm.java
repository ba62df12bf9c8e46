/*
 * Struts form bean carrying one uploaded file; Struts fills fileActivation from the multipart
 * request parameter of that name, and AddNewLicenceAction reads its bytes.
 */
package com.obbelio.map.system.maintenance.licence;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

public class FileActivationForm extends ActionForm {

    private FormFile fileActivation;

    public FileActivationForm() {
        super();
    }

    public FormFile getFileActivation() {
        return fileActivation;
    }

    public void setFileActivation(FormFile fileActivation) {
        this.fileActivation = fileActivation;
    }

}
