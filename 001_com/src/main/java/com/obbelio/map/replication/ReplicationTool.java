/*
 * Command-line entry point that replicates a workspace to or from a directory. main parses the
 * arguments and builds a ReplicationTool holding the workspace key and directory. It then calls
 * export or importProject, each of which creates the matching command object and runs it once.
 * Options after the third argument switch on replace, switch off saved-session import, or switch
 * on debug mode.
 */
package com.obbelio.map.replication;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReplicationTool {
	
    private static final Log log = LogFactory.getLog(ReplicationTool.class);
    private String workspaceKey = null;
    private String replicationDirectoryPath = null; 

	public ReplicationTool(String workspaceKey, String replicationDirectoryPath) {
		this.workspaceKey = workspaceKey;
		this.replicationDirectoryPath = replicationDirectoryPath;
	}

	/**
	 * Builds a new export command on each call from the stored key and path and passes debugMode
	 * through.
	 */
	public void export(boolean debugMode) throws Exception {
    	ExportProjectCommand expCmd = new ExportProjectCommandImpl(workspaceKey, replicationDirectoryPath, debugMode);
    	expCmd.export();
	}
	
	/**
	 * replace and importSavedSessions go to the import command unchanged; main defaults them to
	 * false and true.
	 */
	public void importProject(boolean replace, boolean importSavedSessions, boolean debugMode) throws Exception {
    	ImportProjectCommand expCmd = new ImportProjectCommandImpl(workspaceKey, replicationDirectoryPath, replace, importSavedSessions, debugMode);
    	expCmd.importProject();
	}
	
    public static void main(String[] args) {
    	
    	// Fewer than three arguments prints the usage text and returns without calling
    	// System.exit.
    	if (args.length < 3) {
        	System.out.println("Error: incomplete arguments.\r\n");
        	System.out.println("You need to provide the replication type (export/import), the workspaceKey and a replication directory (storage).");
        	System.out.println("USAGE:");
        	System.out.println("        [-R]  replace");
        	System.out.println("        [-S]  do not import saved sessions");
        	System.out.println("        [-D]  debug mode");
        	System.out.println("        java com.obbelio.map.replication.ReplicationTool type workspaceKey replicationDirectory [-R] [-S] [-D]");
        	System.out.println("Examples:");
        	System.out.println("        java com.obbelio.map.replication.ReplicationTool export V09STEQ- /apps/ACME/PUSHNSEE471/data/replications");
        	System.out.println("        java com.obbelio.map.replication.ReplicationTool import V09STEQ- /apps/ACME/PUSHNSEE471/data/replications -R");
        	
    		return;
    	}
    	
    	String type = args[0];
    	String workspaceKey = args[1];
    	String path = args[2];
    	
    	boolean replace = false;
    	boolean importSavedSessions = true;
    	boolean debugMode = false;
    	// Flags from the fourth argument on are matched by prefix and in any order, so "-Rx" also
    	// sets replace and repeated flags change nothing; arguments matching no prefix are
    	// ignored.
    	for (int i=3; i < args.length; i++) {
        	if (args[i].startsWith("-R")) {
        		replace = true;
        	}
        	if (args[i].startsWith("-S")) {
        		importSavedSessions = false;
        	}
        	if (args[i].startsWith("-D")) {
        		debugMode = true;
        	}
    	}
    	
    	if (args.length == 4 && args[3].equalsIgnoreCase("-R")) {
    		replace = true;
    	}
    	
    	try {
    		ReplicationTool rt = new ReplicationTool(workspaceKey, path);
    		// The type is compared case-insensitively, so "EXPORT" also selects export.
    		if (type != null && type.equalsIgnoreCase("export")) {
    			rt.export(debugMode);
    		} else if (type != null && type.equalsIgnoreCase("import")) {
    			rt.importProject(replace, importSavedSessions, debugMode);
    		} else {
    			System.err.println("Unknown replication type: " + type);
    		}
    		log.info("Replication successful");
    	} catch (ReplicationException re) {
    		System.err.println("An error occured during the replication: " + re.getMessage());
    	} catch (Exception e) {
    		log.error("", e);
    	}

        // The process exits with status 0 whether or not replication threw.
        System.gc();   
        System.exit(0);

    }

}
