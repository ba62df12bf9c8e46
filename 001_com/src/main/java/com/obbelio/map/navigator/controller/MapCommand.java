/*
 * Contract for queued work: a map instance key for serialization, execution, completion polling,
 * and discarding before it runs.
 */
package com.obbelio.map.navigator.controller;

public interface MapCommand
{
  public String getMapInstanceKey() ;

  public void execute() throws Exception;

  public boolean isDone() ;

  public void discard();

}
