/*
 * Command-line tool that unlocks the user whose login is the first argument, by setting locked to
 * false and loginTries to 0 in pnsProfiles. It uses a connection from StatsDataSource in
 * auto-commit mode, logs the outcome, closes the statement and the connection, and exits with
 * status 0, or 1 if the update threw.
 */
package com.obbelio.map.security;

import com.obbelio.map.db.StatsDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Unlock
{
  private static final Log log = LogFactory.getLog(com.obbelio.map.security.Unlock.class);
  
  public static void main(String[] args)
    throws Exception
  {
    Connection db = null;
    PreparedStatement pstmt = null;
    // Stays 0 unless the update block throws, and is then handed to System.exit.
    int status = 0;
    String sql = "update pnsProfiles set locked=?, loginTries=? where userLogin=?";
    // Read before the try block, so a missing argument throws out of main instead of giving exit
    // status 1.
    String login = args[0];
    
    log.debug("Trying to unlock user : " + login);
    try
    {
      db = StatsDataSource.getDataSource().getConnection();
      db.setAutoCommit(true);
      pstmt = db.prepareStatement(sql);
      pstmt.setBoolean(1, false);
      pstmt.setInt(2, 0);
      pstmt.setString(3, login);
      // The returned row count is not checked, so a login that matches no row still logs success
      // and exits with 0.
      pstmt.executeUpdate();
      log.info("com.obbelio.map.security.Unlock : Unlocked user " + login + " sucessfully");
    }
    catch (Exception e)
    {
      log.error("com.obbelio.map.security.Unlock : Operation unlock failed", e);
      status = 1;
    }
    finally
    {
      // Each close has its own try, so a failing statement close does not stop the connection from
      // being closed.
      try
      {
        if (pstmt != null) {
          pstmt.close();
        }
      }
      catch (Exception e)
      {
        log.error("", e);
      }
      try
      {
        if (db != null) {
          db.close();
        }
      }
      catch (Exception e)
      {
        log.error("", e);
      }
    }
    System.exit(status);
  }
}
