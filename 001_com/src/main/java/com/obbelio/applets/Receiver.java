/*
 * Lets code hand an AWT component to a named applet: init registers each Receiver in a static
 * table under its "target" parameter, and staticReceive looks up that name and has receive show
 * the component filling the applet. Until something is received, paint draws the "message"
 * parameter.
 */
package com.obbelio.applets;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Panel;
import java.util.Hashtable;

public class Receiver extends java.applet.Applet {
    /**
     * Shared by every Receiver loaded by the same class loader; keys are target names, and a later
     * init with the same name replaces the earlier entry.
     */
    private static Hashtable ht = new Hashtable();
    private java.awt.Panel ivjGant = null;

/**
 * Returns information about this applet.
 * @return java.lang.String
 */
public String getAppletInfo() {
    return "Receiver\n\nCreation date: (08/05/2001 20:11:16)\n@author: \n";
}
	public Panel getGant() {
		if ( ivjGant == null) {
			try {
				ivjGant = new java.awt.Panel();
				ivjGant.setName("Gant");
				ivjGant.setLayout(new java.awt.GridLayout(1,1) );
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjGant;
	}

/**
 * Ignores exceptions raised while building the applet.
 * @param exception java.lang.Throwable
 */
private void handleException(Throwable exception) {}
/**
 * Initializes the applet.
 * 
 */
public void init() {
    try {
        super.init();
        setName("Receiver");
        setLayout(new BorderLayout());
        // Hashtable rejects a null key, so without a "target" parameter this throws,
        // handleException drops the exception and the applet stays unregistered.
        ht.put(getParameter("target"),this);
    } catch (java.lang.Throwable ivjExc) {
        handleException(ivjExc);
    }
}
public void paint(Graphics g) {
    super.paint(g);
    String message = getParameter("message");
    g.setColor(Color.black);
    if (message != null) {
        g.drawString(message,3,15);
    }
}
public void receive(Component component) {
    // Clears the applet and the reused Gant panel before re-adding both, so only the newest
    // component shows; validate then lays them out again.
    removeAll();
    getGant().removeAll();
    getGant().add(component);
    add("Center",getGant());
    validate();
}
public static void staticReceive(String nom,Component component) {
    // An unregistered name yields null here, so the next line throws NullPointerException.
    Receiver receiver = (Receiver) ht.get(nom);
    receiver.receive(component);
}
}
