package com.obbelio.map.navigator.controller;

import com.obbelio.util.Tools;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Commands run on the caller's thread; the MapWorker pool only caps how many run at once at
 * nbOfWorker.
 */
public class MapCommandController {

  private static Log log = LogFactory.getLog(MapCommandController.class) ;
  
  static MapCommandController controller = new MapCommandController() ;
  List workers = Collections.synchronizedList(new LinkedList ()) ;
  List mapUnderWork = Collections.synchronizedList(new LinkedList ()) ;
  List waitingCommandList = Collections.synchronizedList(new LinkedList()) ;
  int nbOfWorker = -1 ;

  public MapCommandController(){
    // Pool size comes from configuration, defaulting to 4.
    nbOfWorker = Tools.getInt("com.obbelio.map.navigator.controller.MapCommandController.nbOfWorker", 4) ;
    for( int i =0 ; i< nbOfWorker ; i++)
      workers.add(new MapWorker(this)) ;
  }
  
  static public MapCommandController getMapController(){
    return controller ;
  }
  
  /**
   * MapCommand serialization strategy : 
   * - If mapCommand is a RenderMapCommand with a map instance key: all waiting 
   *          RenderMapCommands for the same key are discarded and the command is appended to the waitingCommandList
   * - Commands leave the waitingCommandList in order: only the head of the list may start
   * - The mapUnderWork list holds the map instance keys of the running commands;
   *   a waiting command is removed from waitingCommandList if and only if there is no conflicting command (same mapInstanceKey) 
   *   currently running  
   * - A worker is then taken from the pool to execute the command
   * @param mapCommand
   * @throws Exception
   */
  public void execute(MapCommand mapCommand) throws Exception{
	  
	  String mapInstanceKey = mapCommand.getMapInstanceKey() ;
	  
	  // Only render commands replace pending renders of the same key; other commands are never
	  // dropped.
	  if(mapInstanceKey != null && mapCommand instanceof RenderMapCommand)
	    removePendingRenderCommand(mapInstanceKey) ;
    
    waitingCommandList.add(mapCommand) ;
    long t0 = System.currentTimeMillis() ;
    while( true){
      if(mapCommand.isDone()) // the mapCommand is aborted (ie. removePendingRenderCommand remove it from the list)
        return ;
      if(System.currentTimeMillis() - t0 > 120000){ // Waiting more than 2 min
        // remove this command from the waiting list and exit with error
        waitingCommandList.remove(mapCommand);
        throw new RuntimeException() ;
      }
      // When nothing is running, every worker should be back in the pool.
      if(mapUnderWork.isEmpty() && workers.size() != nbOfWorker)
        log.info("Number of workers do not match configuration: " + workers.size() + " != " + nbOfWorker) ;
      // Locks are always taken in this order, waitingCommandList then mapUnderWork; keep it to
      // avoid deadlock.
      synchronized(waitingCommandList){
        synchronized(mapUnderWork){
          // Strict head-of-line order: a head blocked on a busy key also holds back later commands
          // for other keys.
          if( !waitingCommandList.isEmpty() && waitingCommandList.get(0) == mapCommand && ( mapInstanceKey == null || !mapUnderWork.contains(mapCommand.getMapInstanceKey()))){
            if(mapInstanceKey != null)
              mapUnderWork.add(mapCommand.getMapInstanceKey());
            waitingCommandList.remove(mapCommand) ;
            break ;
          }
        }
      }
      // Polls every 100 ms until this command reaches the head and its key is free.
      Thread.sleep(100) ;
    }

    MapWorker worker = null ;
    t0 = System.currentTimeMillis() ;
    do{
        synchronized(workers){
            if(workers.size() > 0)
              worker = (MapWorker)workers.remove(0) ;
            if(worker == null && System.currentTimeMillis() - t0 > 120000){ // 2 min
              // release this command's key and exit with error
              if(mapInstanceKey != null)
                mapUnderWork.remove(mapInstanceKey);
              throw new RuntimeException() ;
            }
        }
        Thread.sleep(100) ;
    }while( worker == null) ;

    try{
      worker.work(mapCommand) ;
    }catch(Exception e){
      log.error("", e) ;
      throw e ;
    }finally{
      // The key is released and the worker returned even when the command throws.
      if(mapInstanceKey != null)
        mapUnderWork.remove(mapCommand.getMapInstanceKey()) ;
      worker.free();
    }
  }
  
  private void removePendingRenderCommand(String mapInstanceKey){
	  
    if(mapInstanceKey == null) return ;
  
    List l = new LinkedList();
    
    synchronized(waitingCommandList){
      Iterator it = waitingCommandList.iterator();
      while(it.hasNext()){
        MapCommand mapCommand = (MapCommand)it.next();
        // Only RenderMapCommands with the same key are removed; commands of other types stay
        // queued.
        if( mapCommand instanceof RenderMapCommand && mapInstanceKey.equals(mapCommand.getMapInstanceKey())){
          l.add(mapCommand) ;
        }
      }
      waitingCommandList.removeAll(l) ;
    }
    
    //outside a synchronized block to return as soon as possible
    for(int i=0; i< l.size() ; i++){
      MapCommand mapCommand = (MapCommand) l.get(i) ;
      // discard marks each dropped command done, so its waiting execute call returns without
      // running.
      mapCommand.discard() ;
    }
    
  }
}
