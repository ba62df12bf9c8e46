/*
 * Group role update command whose execute first demands a group name from setGroupName, failing
 * with RuntimeException "command.not.ready" when none was given.
 */
package com.obbelio.map.server.admin;

import com.obbelio.servlets.Command;

public class UpdateGroupRolesCommand implements Command {

    private String groupName = null;

    public void execute() throws Exception {
        if (!isReadyToCallExecute()) {
            throw new RuntimeException("command.not.ready");
        }

    }

    /**
     * Ready exactly when a non-null group name is set.
     */
    public boolean isReadyToCallExecute() {
        if (groupName != null) {
            return true;
        }

        return false;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void reset() {
    }
}
