package com.obbelio.test.cli;

import java.security.Permission;

/** A command-line program run through its main in this JVM, whose System.exit ends only the program. */
public final class Programs {
  private Programs() {
  }

  /** Runs a program's main in this JVM; its System.exit returns here. */
  public static void main(Class<?> program, String... args) throws Exception {
    SecurityManager before = System.getSecurityManager();
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission perm) {
      }

      @Override
      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      program.getMethod("main", String[].class).invoke(null, (Object) args);
    } catch (java.lang.reflect.InvocationTargetException e) {
      if (!(e.getCause() instanceof SecurityException)) {
        throw e;
      }
    } finally {
      System.setSecurityManager(before);
    }
  }
}
