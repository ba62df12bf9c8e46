/*
 * Table event listener used when a workspace is copied. It acts on persistent tables whose file
 * sits directly in the old workspace directory, copying their dependent files to the new directory
 * and checking each copy exists. It then opens a table on the copied file, registers it in the new
 * workspace under the same name and shares it for the session user. Other tables are left
 * untouched, and the method always returns true.
 */
package com.obbelio.map.navigator;

import com.obbelio.map.db.SharedTable;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerTableFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.session.TableEventListener;
import com.obbelio.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.security.Principal;

public class CopyTableFiles implements TableEventListener {
 
  public boolean tableEvent(MapWrapper mapWrapper, Table table) throws Exception {

    // Non-persistent tables have no files to copy and fall through.
    if (table instanceof PersistentTable) {

      MapWrapper oldMapWrapper = (MapWrapper) mapWrapper.getWorkspace().getContext().getAttribute("oldMapWrapper");
      File oldDir = new File(oldMapWrapper.getWorkspace().getPath());
      File dir = new File(mapWrapper.getWorkspace().getPath());

      PersistentTable ptable = (PersistentTable)table;

      // Gather workspace table name.
      String tablename = mapWrapper.getWorkspace().getTableName(ptable);

      // Copy all files if the table lives in the old workspace directory.
      if (ptable.getFile().getParentFile().equals(oldDir)) {

        // Files are copied flat by name into the new directory; the table is later opened by its
        // own file name there, relying on this loop to have placed it.
        File[] files = ptable.getAllFileDependencies();
        for (int i = 0; i < files.length; i ++) {
          FileUtil.copyFile(files[i], new File(dir, files[i].getName()));

          // Verify.
          if (! (new File(dir, files[i].getName())).exists()) {
            // One missing copy fails the whole event, and copies already made stay on disk.
            throw new IOException("unable to copy file " + files[i] + " to file " + new File(dir, files[i].getName()));
          }

        }

        File tableFile = new File(dir, ptable.getFile().getName());
        // The factory is rooted at the new directory so the table resolves against the copy.
        Table newtable = new ServerTableFactory(dir).createTable(tableFile);

        mapWrapper.getWorkspace().addTable(tablename, newtable);

        // Share table.
        Principal caller = (Principal)mapWrapper.getAttribute("user.principal");
        // The share is keyed by the canonical path of the copy and created for the principal in
        // the wrapper's user.principal attribute.
        shareTable(tableFile.getCanonicalPath(), caller);

      }

    }
    
    return true;
    
  }
  
  private void shareTable(String nativePathname, Principal caller) throws Exception {
    SharedTable share = new SharedTable(nativePathname);
    share.create(caller);
  }

}
