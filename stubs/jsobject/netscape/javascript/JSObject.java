/*
 * Stand-in for the JDK's netscape.javascript.JSObject (module jdk.jsobject) with the browser Java
 * plug-in's getWindow(Applet), which the JDK dropped in Java 11. It only serves to compile the
 * publisher applets (javac --patch-module jdk.jsobject=stubs/jsobject): they run in a browser's Java
 * plug-in, which Java 17 doesn't have, so here no window can be had.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {
  protected JSObject() {
  }

  public abstract Object call(String methodName, Object... args) throws JSException;

  public abstract Object eval(String s) throws JSException;

  public abstract Object getMember(String name) throws JSException;

  public abstract void setMember(String name, Object value) throws JSException;

  public abstract void removeMember(String name) throws JSException;

  public abstract Object getSlot(int index) throws JSException;

  public abstract void setSlot(int index, Object value) throws JSException;

  public static JSObject getWindow(Applet applet) throws JSException {
    throw new JSException("No browser window: the applet does not run in a browser's Java plug-in");
  }
}
