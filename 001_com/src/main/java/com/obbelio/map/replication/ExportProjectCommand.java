package com.obbelio.map.replication;

public interface ExportProjectCommand {
	
    /**
	 * The method that export the whole project.
	 * @throws Exception
	 */
	void export() throws Exception;
}
