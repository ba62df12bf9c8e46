/*
 * Answers with a downloadable, encrypted description of this server. Ten values are joined with
 * CRLF in fixed order: processor count, OS name, version and architecture, Java home, vendor and
 * version, today's date, the server id from InfoUtil and the filesHome setting. The UTF-8 bytes
 * are encrypted by InfoUtil and written straight to the response.
 */
package com.obbelio.map.system.maintenance.licence.struts;

import com.obbelio.util.InfoUtil;
import com.obbelio.util.Tools;

import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GenerateLicenceAction extends Action {

    private static final Log log = LogFactory.getLog(GenerateLicenceAction.class);
    
    private static final String OS_NAME = "os.name";
    
    private static final String OS_VERSION = "os.version";
    
    private static final String OS_ARCHITECTURE = "os.arch";
    
    private static final String JAVA_HOME= "java.home";
    
    private static final String JAVA_VENDOR= "java.vendor";
    
    private static final String JAVA_VERSION= "java.version";

    private static final String KMS_PATH= "filesHome";

    public GenerateLicenceAction() {
        super();
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        

        GregorianCalendar cal = new GregorianCalendar();
        // An unset system property is concatenated as the text null, keeping the line count the
        // same.
        String liscenceRequest = Runtime.getRuntime().availableProcessors()+"\r\n";
        liscenceRequest += System.getProperty(OS_NAME) + "\r\n";
        liscenceRequest += System.getProperty(OS_VERSION) + "\r\n";
        liscenceRequest += System.getProperty(OS_ARCHITECTURE) + "\r\n";
        liscenceRequest += System.getProperty(JAVA_HOME) + "\r\n";
        liscenceRequest += System.getProperty(JAVA_VENDOR) + "\r\n";
        liscenceRequest += System.getProperty(JAVA_VERSION) + "\r\n";
        // Calendar months start at zero, so month index 2 becomes 3 and is padded to 03; a day of
        // 5 becomes 05, giving the yyyy-MM-dd form.
        liscenceRequest += cal.get(GregorianCalendar.YEAR) + "-" + zeroPad(cal.get(GregorianCalendar.MONTH)+1) + "-" 
                + zeroPad(cal.get(GregorianCalendar.DAY_OF_MONTH)) + "\r\n";
        liscenceRequest += getServerId() + "\r\n";
        // This Tools is com.obbelio.util.Tools, not the maintenance package's comparator class;
        // this last value has no trailing CRLF.
        liscenceRequest += Tools.getString(KMS_PATH);
        byte[] encryptedData = InfoUtil.encryptData(liscenceRequest.getBytes("utf-8"));
        response.setHeader("Content-Disposition", "attachment; filename=\"kms-activation-request\"");
        response.setContentType("application/octet-stream");
        response.getOutputStream().write(encryptedData);        
        // A null forward tells Struts the response is already written, so no view is rendered.
        return null;
    }
    
    /**
     * Pads a single-digit value to two digits: 7 becomes 07, 12 stays 12.
     */
    private String zeroPad(int n) {
        if (n < 10) {
            return "0" + n;
        } else {
            return String.valueOf(n);
        }
    }
    
    private String getServerId() {
        String serverId = InfoUtil.getServerIdFromKmsInfoFile();
        return serverId;
    }
}
