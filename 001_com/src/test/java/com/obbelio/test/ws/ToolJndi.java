package com.obbelio.test.ws;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.hsqldb.jdbc.JDBCDataSource;

/**
 * The naming environment a command-line tool is run with: java:comp/env/jdbc/kms is an HSQLDB
 * DataSource on the file database named by the system property kms.db.
 */
public class ToolJndi implements InitialContextFactory {
  public Context getInitialContext(Hashtable<?, ?> environment) {
    return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class}, (proxy, method, args) -> {
      if (method.getName().equals("lookup") && "java:comp/env/jdbc/kms".equals(String.valueOf(args[0]))) {
        JDBCDataSource dataSource = new JDBCDataSource();
        dataSource.setUrl("jdbc:hsqldb:file:" + System.getProperty("kms.db"));
        dataSource.setUser("SA");
        return dataSource;
      }
      if (method.getName().equals("lookup")) {
        throw new javax.naming.NameNotFoundException(String.valueOf(args[0]));
      }
      return null;
    });
  }
}
