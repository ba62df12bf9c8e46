/*
 * Loads the PostgreSQL driver class and opens a JDBC connection to the test database; the caller
 * must close it.
 */
package com.obbelio.dp.postgis.tests;

import java.sql.Connection;
import java.sql.DriverManager;

public class TestUtils {

    public static Connection getTestConnection() throws Exception {
        Class.forName("org.postgresql.Driver");
        return DriverManager.getConnection("jdbc:postgresql://db-two.example:5432/test_mxj",
                "postgres", "<password>");
    }
}
