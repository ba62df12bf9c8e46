/*
 * Contract for a command that imports one replicated project.
 */
package com.obbelio.map.replication;

public interface ImportProjectCommand {
    public void importProject() throws Exception;
}
