/*
 * Pooled worker token: runs a command on the caller's thread, then free puts itself back into the
 * controller's shared worker list.
 */
package com.obbelio.map.navigator.controller;

public class MapWorker {
  MapCommandController controller ; 

  public MapWorker(MapCommandController controller){
    this.controller = controller ;
  }

  public void work(MapCommand mapCommand) throws Exception{
    mapCommand.execute() ;
  }
  public void free (){
    synchronized(controller.workers){
      controller.workers.add(this) ;
    }
  }

}
