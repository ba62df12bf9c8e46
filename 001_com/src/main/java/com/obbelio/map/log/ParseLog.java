/*
 * Struts action that turns a monthly operations log into the map of UserLog objects built by
 * OperationHandler. execute reads the year and month request parameters and calls getUserLogs.
 * getUserLogs builds the file path, checks that the file stays inside the logs folder and exists,
 * then copies it into a temporary file under one root element. It parses that copy with a Xerces
 * SAX reader and returns the handler's map, or null on any failure. A non-null map is stored as
 * the "userLogs" request attribute.
 */
package com.obbelio.map.log;

import com.obbelio.util.Tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**This class is used to parse an operations log file and return a list of UserLogs into the request
 *
 *
 */
public class ParseLog extends Action
{

    // -------------------------------------------------------------------------------------------------
    // Attributes
    // -------------------------------------------------------------------------------------------------
    /** Logging class of the Apache project*/
    private static Log log = LogFactory.getLog(ParseLog.class);

    // -------------------------------------------------------------------------------------------------
    // Public Methods
    // -------------------------------------------------------------------------------------------------
    /**
     * Automatically it is called by struts
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     */

    public ActionForward execute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
        log.debug("DistributionAction execute");
        // Both parameters must be present and non-empty; otherwise the page is shown through
        // "default" without a "userLogs" attribute.
        if ((request.getParameter("month") != null
            && request.getParameter("year") != null
            && !request.getParameter("month").equals("")
            && !request.getParameter("year").equals("")))
        {
            TreeMap userLogs = this.getUserLogs(request.getParameter("year"), request.getParameter("month"));
            if (userLogs != null)
            {
                request.setAttribute("userLogs", userLogs);
                return mapping.findForward("default");
            }
            else
            {
                // A null map means the file is outside the folder, does not exist or could not be
                // parsed.
                return mapping.findForward("file");
            }
        }
        else
        {
            return mapping.findForward("default");
        }
    }

    /**
     * Returns the list of UserLogs when the log file exists and can be parsed
     * Otherwise it returns null
     */
    public TreeMap getUserLogs(String year,String month)
    {
        // Only returns early when both values are empty; execute has already rejected any empty
        // value.
        if (year.equals("") && month.equals(""))
        {
            return null;
        }
        String path =
            Tools.getString("filesHome")
                + File.separator
                + "WEB-INF"
                + File.separator
                + "logs"
                + File.separator;
        String logFile = "operations";
        // The values are used as passed, so year Y and month "3" give "operations.Y-3.log", while
        // month "03" gives a different file name.
        logFile += "." + year + "-" +(month);
            logFile += ".log";
        log.debug("trying to read file:" + logFile);

        File file = new File(path + logFile);
        // year and month come from the request, so a value with separators or ".." could resolve
        // outside the logs folder; such files are rejected here.
        if (!isInsideFolder(new File(path), file))
        {
            return null;
        }
        if (!file.exists())
        {
            return null;
        }

        try
        {
            XMLReader saxReader =
                XMLReaderFactory.createXMLReader(
                    "org.apache.xerces.parsers.SAXParser");
            // Rejecting a DOCTYPE keeps the log content from declaring entities or an external
            // DTD.
            saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            OperationHandler saxHandler = new OperationHandler();
            saxReader.setContentHandler(saxHandler);

            // The log holds a series of top-level elements rather than one document, and a SAX
            // parser needs a single root, so the copy wraps them in PNS.
            File tmp = getTempFileWithRoot(file);
            try
            {
            	saxReader.parse(tmp.toString());
            }finally{
            	// The temporary copy is deleted even when parsing throws.
            	tmp.delete();
            }
            return saxHandler.getUserLogs();
        }
        catch (Exception e)
        {
            // Every failure, including a missing parser class, is logged and turned into null.
            log.error("",e);
            return null;
        }

    }
    
    /** Returns true when the file lies within the given folder */
    public static boolean isInsideFolder(File pFolder, File pFile)
    {
        try
        {
            String folder = pFolder.getCanonicalPath();
            // The trailing separator stops a sibling such as "logs2" from passing the startsWith
            // test for "logs".
            if (!folder.endsWith(File.separator))
            {
                folder += File.separator;
            }
            return pFile.getCanonicalPath().startsWith(folder);
        }
        catch (IOException e)
        {
            // A path that cannot be resolved is treated as outside the folder.
            return false;
        }
    }

    /** Copies the log file into a temporary file wrapped in a single root element */
    private File getTempFileWithRoot(File pFile) throws IOException{
    	// The file is created in the default temporary directory, and its suffix "log" has no
    	// leading dot.
    	File tmp = File.createTempFile(System.currentTimeMillis()+"", "log");
    	BufferedReader br = new BufferedReader(new FileReader(pFile));
    	BufferedWriter bw = new BufferedWriter(new FileWriter(tmp));    	
    	try{
    		bw.write("<PNS>");
    		bw.newLine();
    		String line  = null;
    		while ((line = br.readLine()) != null){
    			bw.write(line);
    			bw.newLine();
    		}
    		bw.write("</PNS>");
    		bw.newLine();
    	}finally{
    		bw.close();
    		br.close();
    	}    	
    	return tmp;
    }
}
