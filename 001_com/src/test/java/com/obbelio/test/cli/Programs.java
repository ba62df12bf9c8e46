package com.obbelio.test.cli;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The command-line programs as a user starts them: a java of their own with the start's flags (those of
 * this JVM) over the built classes and libraries, or their main in this JVM, whose System.exit ends only
 * the program.
 */
public final class Programs {
  private Programs() {
  }

  /** Runs a main class in a new JVM from directory dir, the class path led by extra; answers its output. */
  public static String java(File dir, String extra, String... mainAndArgs) throws Exception {
    List<String> command = new ArrayList<>();
    command.add(System.getProperty("java.home") + "/bin/java");
    command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
    command.add("-cp");
    // the built classes and libraries, as the README's class path: without the tests' embedded Jetty
    StringBuilder classPath = new StringBuilder(extra);
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      if (!entry.contains("jetty")) {
        classPath.append(File.pathSeparator).append(new File(entry).getAbsolutePath());
      }
    }
    command.add(classPath.toString());
    command.addAll(Arrays.asList(mainAndArgs));
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    process.waitFor();
    return output;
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
