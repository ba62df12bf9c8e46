/*
 * Servlet that prints a server log file as plain text. The content is preceded by the file's
 * modification time, its line count, and counts of lines that begin with six exception class
 * names. Access is limited by a remote address prefix and by requiring the file to sit under the
 * logs folder below filesHome. The counters and reader are instance fields shared by all requests,
 * so processRequest is synchronized and reset zeroes the counters after each request. The file is
 * read twice: once to count and once to print.
 */
package com.obbelio.servlets;

import com.obbelio.map.log.ParseLog;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Displays the content of server log files.
 * We must provide an IP adress to limit acces.
 */
public class LogsDisplayerServlet extends HttpServlet {
	
	private String filePath = null;
	private String ipFilter = null;
	private static String N_P_EXCEPTION = "java.lang.NullPointerException";
	private static String J_L_EXCEPTION = "java.lang.Exception";
	private static String J_L_R_EXCEPTION = "java.lang.RuntimeException";
	private static String IO_EXCEPTION = "java.io.FileNotFoundException";
	private static String SQL_EXCEPTION = "java.sql.SQLException";
	private static String N_S_EXCEPTION = "java.net.SocketException";
	private LineNumberReader reader = null;
	private int nbrLines = 0;
	private int npExcept = 0;
	private int jlExcept = 0;
	private int ioExcept = 0;
	private int sqlExcept = 0;
	private int nsExcept = 0;
	private int jlrExcept = 0;
	private File file = null;
	
	/**
	 * The filter comes from a context init parameter, so it is shared with the application's other
	 * servlets.
	 */
	public void init (ServletConfig config) throws ServletException{
		//prefix of the remote addresses allowed to read files, "*" allows all
		ipFilter = config.getServletContext().getInitParameter("ip.filter");
	}
	
	protected synchronized void processRequest(HttpServletRequest request, 
											  HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		if (ipFilter == null){
			out.println("Param 'if.filter' missing in web.xml file.");
			out.close();
			return;
		}
		if (!request.getRemoteAddr().startsWith(ipFilter) && !ipFilter.equals("*")) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		if (request.getParameter("filePath") == null){
			out.println("Parameter 'filePath' missing.");
		}else{
			filePath = request.getParameter("filePath");
			try{
					file = new File(filePath);
					// Only existing files that ParseLog.isInsideFolder places under
					// filesHome/WEB-INF/logs are read; any other path gets the not-found message.
					if (file.exists() && ParseLog.isInsideFolder(new File(Tools.getString("filesHome"), "WEB-INF" + File.separator + "logs"), file)){
						
						Calendar cnd = Calendar.getInstance();
						cnd.setTime(new Date(file.lastModified()));
						out.println("\n File last modified : " + cnd.getTime()+"\n");
						// Fills the shared counters, which must be zero at this point; reset at
						// the end of the previous request ensures that.
						countExceptions(file);
						out.println(nbrLines + "  lines.");
						out.println(jlExcept + " - " + J_L_EXCEPTION);
						out.println(jlrExcept + " - " + J_L_R_EXCEPTION);
						out.println(npExcept + " - " + N_P_EXCEPTION);
						out.println(ioExcept + " - " + IO_EXCEPTION);
						out.println(sqlExcept + " - " + SQL_EXCEPTION);
						out.println(nsExcept + " - " + N_S_EXCEPTION+"\n");
						reader = new LineNumberReader (
												new FileReader(file));
						StringBuffer sb = new StringBuffer((int)file.length());
						String s = null;
						while ((s = reader.readLine()) != null){
							// read until EOF 
							// and print each line
							out.println(s);
						}
						reader.close();
					}else{
		    		out.println("\n File "+filePath + " not found.");
					}
			}catch (Exception e){
				out.println("\n Error while reading file "+filePath + ".");
				e.printStackTrace();
			}finally{
				if (reader != null) reader.close();
			}
		}
		out.close();
		// Zeroes the counters so this request's totals do not carry into the next one.
		reset();
	}
	
	protected void countExceptions (File file) throws Exception{
		reader = new LineNumberReader (
								new FileReader(file));
		StringBuffer sb = new StringBuffer((int)file.length());
		String s = null;
		while ((s = reader.readLine()) != null){
			nbrLines = nbrLines + 1;
			// Each test is a prefix match at the start of the line. So
			// "java.lang.ExceptionInInitializerError" also counts as java.lang.Exception, while an
			// indented line or a "Caused by:" line counts as nothing. "java.lang.RuntimeException"
			// does not start with "java.lang.Exception", so a runtime exception line is counted
			// only once.
			if (s.startsWith(IO_EXCEPTION)) ioExcept = ioExcept + 1;
			if (s.startsWith(J_L_EXCEPTION)) jlExcept = jlExcept + 1;
			if (s.startsWith(N_P_EXCEPTION)) npExcept = npExcept + 1;
			if (s.startsWith(SQL_EXCEPTION)) sqlExcept = sqlExcept + 1;
			if (s.startsWith(N_S_EXCEPTION)) nsExcept = nsExcept + 1;
			if (s.startsWith(J_L_R_EXCEPTION)) jlrExcept = jlrExcept + 1;
		}
		reader.close();
	}
	
    //<editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /** 
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
     protected void doGet( HttpServletRequest request,
                           HttpServletResponse response)
           throws ServletException, IOException {
         processRequest( request, response );
     }
 
     /** 
      * Handles the HTTP <code>POST</code> method.
      * @param request servlet request
      * @param response servlet response
      */
     @Override
     protected void doPost( HttpServletRequest request,
                            HttpServletResponse response)
           throws ServletException, IOException {
         processRequest( request, response );
     }
		
     /** 
      * Returns a short description of the servlet.
      */    
     public String getServletInfo() {
         return "Displays the content of the given file";
     }
//</editor-fold>
		

		public void reset(){
			LineNumberReader reader = null;
			nbrLines = 0;
			npExcept = 0;
			jlExcept = 0;
			ioExcept = 0;
			sqlExcept = 0;
			nsExcept = 0;	    
			jlrExcept = 0;
		}
}
