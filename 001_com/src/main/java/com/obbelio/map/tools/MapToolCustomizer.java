package com.obbelio.map.tools;

import java.awt.Panel;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A tool customizer is used by tool developers to set the needed parameters for map tool.  
 * It also collect chosen parameters submited by the tool administrator and store them 
 * (usually in the corresponding workspace).  <b>This class is public, to be seen by client code.</b><br>
 *
 */
public abstract class MapToolCustomizer extends Panel {
  
  /**
   * Subclasses extend java.awt.Panel and must supply both methods.
   */
  public abstract String getJSPEditor();
  
  /**
   * Receives the parameters the tool administrator submitted so the customizer can store them.
   */
  public abstract void process(HttpServletRequest request, HttpServletResponse response) 
    throws IOException, ServletException;
  
}
