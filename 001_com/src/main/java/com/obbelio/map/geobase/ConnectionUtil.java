package com.obbelio.map.geobase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

public class ConnectionUtil {

    /**
     * 
     * Populate session lists with one entry for each possible access method
     * which can be used with the driver of the current connection.
     * 
     * Requires the connection properties to have a driver defined. Should be
     * called before any forms using the lists are displayed to the user.
     */
    public static void setDbAccesTypeToSession(HttpSession session, Properties dBconnectionProperties) {
        // Parallel lists: index i of each describes the same access type, and index 0 is the
        // localized prompt in both.
        List dbAccessTypeList = new ArrayList();
        List dbAccessTypeNameList = new ArrayList();
        // A null "preferredLocale" makes getBundle throw NullPointerException.
        ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.geobase.LocalString", (Locale) session
                .getAttribute("preferredLocale"));
        //Set the first option
        dbAccessTypeList.add(rb
                .getString("ui.base.geobase.newTableContent.selectAccessType"));
        dbAccessTypeNameList.add(rb
                .getString("ui.base.geobase.newTableContent.selectAccessType"));
        ResourceBundle bundle = ResourceBundle.getBundle("com.obbelio.map.geobase.wizard",
                (Locale) session.getAttribute("preferredLocale"));
        String accessTypesListString = bundle.getString("access.types").trim();

        StringTokenizer sk = new StringTokenizer(accessTypesListString, ",");
        // Requires a driver in the connection properties, or this throws NullPointerException.
        String driver = dBconnectionProperties.getProperty("driver").trim();
        String anAccessType = "";
        String requiredDriver = "";
        String driverName = "";
        while (sk.hasMoreTokens()) {
            anAccessType = sk.nextToken().trim();

            // Each listed access type needs both require.driver and display keys; one missing key
            // throws MissingResourceException and no list is stored.
            requiredDriver = bundle.getString("accessType." + anAccessType + ".require." + "driver").trim();
            driverName = bundle.getString("accessType." + anAccessType + ".display").trim();
            // "*" accepts any driver; otherwise a substring match, e.g. required
            // "a.Driver,b.Driver" matches driver "b.Driver".
            if ("*".equals(requiredDriver) || requiredDriver.indexOf(driver) != -1) {
                dbAccessTypeList.add(anAccessType);
                dbAccessTypeNameList.add(driverName);
            }
        }

        session.setAttribute("dbAccessType", dbAccessTypeList);
        session.setAttribute("dbAccessTypeNameList", dbAccessTypeNameList);

    }
}
