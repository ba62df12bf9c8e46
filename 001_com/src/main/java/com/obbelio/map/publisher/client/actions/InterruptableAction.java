/*
 * Lets a running action be asked to stop through interruptAction.
 */
package com.obbelio.map.publisher.client.actions;

public interface InterruptableAction {

   public void interruptAction();

}
