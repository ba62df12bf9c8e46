/*
 * Evaluates one workspace, identified by its key, and records the outcome in that workspace's
 * workspace.evaluator.properties file. evaluate loads the workspace and parses its .wor file to
 * store parse errors. It then creates each test named in all.tests by reflection and passes it the
 * workspace. summary checks three warning suites for parser exceptions and writes their flags plus
 * EvalEnd=yes. summary uses the workspace set by evaluate, so evaluate must run first; run does
 * both in that order.
 */
package com.obbelio.map.eval.server;

import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.parser.wor.WORParser;
import com.obbelio.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  runnable task which evaluates a workspace
 */
public class WorkspaceEvaluator implements Runnable {
	private static Log log=LogFactory.getLog(WorkspaceEvaluator.class);
	String workspaceKey;
	Enumeration enuTest;
	Workspace wks;
	/**
	 * Loaded once with the default locale when the class initializes; a missing warning.*.tests
	 * key below makes class initialization fail.
	 */
	static final ResourceBundle rb= ResourceBundle.getBundle("com.obbelio.map.eval.server.WorkspaceEvaluator");
	static final String[] warningMapTestSuite=rb.getString("warning.map.tests").split(",");
	 static final String[] warningDataTestSuite=rb.getString("warning.data.tests").split(",");
	static final String[] warningProcessTestSuite=rb.getString("warning.process.tests").split(",");
	public WorkspaceEvaluator(){
		
	}
	/**
	 * the constructor that sets the workspace to evaluate
	 * @param workspaceKey
	 */
	public WorkspaceEvaluator(String workspaceKey){
		this.workspaceKey=workspaceKey;
	}

	/**
	 * runs the evaluation without writing the summary
	 * @throws Exception
	 */
	public void callTest() throws Exception {
		// Skips summary, so EvalEnd is not written on this path.
		evaluate();
	}
	/**
	 * a run function which call the evaluate() and summary()
	 */
	public void run(){
		// Catches Throwable so failures are only logged; if evaluate throws, summary does not run.
		try{
			evaluate();
			summary();
		}catch(Throwable e){
			log.error("",e);
		}

	}
	public void evaluate() throws Exception{
		wks=ServerWorkspaceFactory.create(workspaceKey);
		storeParsingErrors();
		String allTests=rb.getString("all.tests")+"";
		String[] testNames=allTests.split(",");
		String value=null;


		for(int i=0;i<testNames.length;i++){
			try{
				// Each name in all.tests maps to a <name>.class entry holding a class name; that
				// class needs a no-argument constructor and must implement Evaluate. A failure for
				// one test is logged and the loop moves on to the next.
				value= rb.getString(testNames[i]+".class");

				Class clazz=Class.forName(value);
				Evaluate testW = (Evaluate)clazz.newInstance();
				testW.evaluate(wks);
			}catch (Exception e) {
				log.error("",e);
			}
		}

		log.info("WorkspaceEvaluator.evaluate() end");
	}

	/**
	 * Parses the workspace's .wor file and keeps the errors met in its evaluator properties file.
	 */
	private void storeParsingErrors() throws Exception {
		File dir=new File(wks.getPath());
		WORParser parser=new WORParser(new ServerContext(dir));
		// Only the first .wor file found in the workspace directory is parsed.
		parser.parse(WorkspaceUtils.getWorFiles(dir)[0]);
		Properties properties=new EvalUtil().getPropertiesFile(wks.getKey());
		parser.storeParsingErrors(properties);
		// Writes the properties together with the parse errors back to the workspace directory
		// before any test runs.
		OutputStream os=new FileOutputStream(new File(dir, "workspace.evaluator.properties"));
		try{
			properties.store(os,"WorkspaceEvaluatorProperties workspace="+StringUtil.decode(wks.getKey()));
		}finally{
			os.close();
		}
	}

	/**
	 * create a property file to save this evaluator summary
	 *
	 */
	public void summary(){
		EvalUtil evalUtil=new EvalUtil();
		boolean warningMapExist=false;
		boolean warningDataExist=false;
		boolean warningProcessExist=false;
      for(int i=0;i<warningMapTestSuite.length;i++){
    	  // Stops at the first test in the suite whose class has a recorded parser exception; one
    	  // is enough to set the flag.
    	  if(evalUtil.parserExceptionExist(workspaceKey, rb.getString(warningMapTestSuite[i]+".class"))){
    		  warningMapExist=true;
    		  break;
    	  }
      }
      for(int i=0;i<warningDataTestSuite.length;i++){
    	  if(evalUtil.parserExceptionExist(workspaceKey, rb.getString(warningDataTestSuite[i]+".class"))){
    		  warningDataExist=true;
    		  break;
    	  }
      }
      for(int i=0;i<warningProcessTestSuite.length;i++){
    	  if(evalUtil.parserExceptionExist(workspaceKey, rb.getString(warningProcessTestSuite[i]+".class"))){
    		  warningProcessExist=true;
    		  break;
    	  }
      }
      OutputStream os=null;
			Properties properties=null;
      // Fetched again after the tests ran, then written back to the same file that
      // storeParsingErrors wrote.
      properties=evalUtil.getPropertiesFile(wks.getKey());
			try{
				properties.put("warningMapExist", warningMapExist+"");
				properties.put("warningDataExist", warningDataExist+"");
				properties.put("warningProcessExist", warningProcessExist+"");
				properties.put("EvalEnd","yes");
				os=new FileOutputStream(wks.getPath()+File.separator+"workspace.evaluator.properties");
				properties.store(os,"WorkspaceEvaluatorProperties workspace="+StringUtil.decode(wks.getKey()));
			}catch(Exception e){
				log.error("",e);
			}
			finally{
				if(os!=null){
					try{
						os.close();
						}catch(Exception e){
						}
					}
			}
	}
}
