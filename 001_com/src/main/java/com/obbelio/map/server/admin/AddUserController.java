/*
 * Lazily creates one shared AddUserController subclass, named by the "controller.adduser.class"
 * setting, and sends static control calls to its controlImpl.
 */
package com.obbelio.map.server.admin;

import com.obbelio.util.Tools;

public abstract class AddUserController {
    private static boolean userControl = true;
    private static AddUserController addUserController;

    public static AddUserController getAddUserController() {
        // If loading fails, the field stays null and userControl becomes false, so each later call
        // tries loading again.
        if (addUserController == null) {
            try {
                String auc = Tools.getString("controller.adduser.class");
                addUserController = (AddUserController) Class.forName(auc).newInstance();
            } catch (Exception e) {
                userControl = false;
            }
        }

        return addUserController;
    }

    public abstract boolean controlImpl(String userName);

    public abstract int getNbrOfUsers();

    public static boolean control(String userName) {
        return getAddUserController().controlImpl(userName);
    }
}
