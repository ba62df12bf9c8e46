/*
 * Describes a table already stored on the server. It extends the batch element with flags for
 * sharing, for using a shared table and for deletion, and records files whose dates and sizes come
 * from the caller.
 */
package com.obbelio.map.publisher.client;

import java.io.File;

/**
 * This class represent an element of the server repository.
 */
 public class RemoteTableElement extends TableElement {

   private boolean shared = false;
   private boolean useShared = false;
   /**
    * Starts true, so each remote table counts as to be deleted until delete(false) is called.
    */
   private boolean delete = true;

   public RemoteTableElement(String name) {
      super(name);
   }

   /**
    * Unlike addFiles, the file is not checked on disk; the date and length are taken as given, as
    * the server listing supplies them.
    */
   public void addFile(File file, long lastModified, long length) {
      FileInfo fi = new FileInfo(file, lastModified, length);
      fileInfos.addElement(fi);
   }

   public boolean getShared() {
      return shared;
   }

   public void setShared(boolean shared) {
      this.shared = shared;
   }

   public boolean getUseShared() {
      return useShared;
   }

   public void setUseShared(boolean useShared) {
      this.useShared = useShared;
   }

   public void delete(boolean delete) {
      this.delete = delete;
   }

   public boolean toDelete() {
      return delete;
   }
 }
