/*
 * Checks a folder chosen in the file dialog. The node path plus the first selected name is
 * resolved to a native path, which must exist, must be a directory and must be owned by the
 * caller. Failures throw SecurityException with a message key, and any other exception is wrapped
 * in a RuntimeException with the same key.
 */
package com.obbelio.map.tools.joindata.struts;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.geobase.filedialog.GeobaseHandler;
import com.obbelio.map.geobase.filedialog.Validator;
import com.obbelio.map.security.Permissions;
import com.obbelio.servlets.ui.fd.Constants;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

public class FolderSelectionValidator implements Validator,Constants {

   @Override
   public void validate(GeobaseHandler handler) throws SecurityException {

       Collection collection = handler.getSelectedFiles();
       try{
       Iterator it = collection.iterator();
       String geobasePathname = handler.getNodeList().getPathname();
       // With nothing selected, the dialog's current folder itself is checked.
       if (it.hasNext()){

            String filename = (String)it.next();
            geobasePathname += "/" + filename;
       }

       String nativePathname = RootReference.getAbsolutePathFromRootDependantPath(geobasePathname, handler.getHttpSession());
       File file = new File(nativePathname);
       if (!file.exists()){
           throw new SecurityException("error.cannot_select_folder");
       }
       if (!file.isDirectory()){
           throw new SecurityException("error.cannot_use_filename_for_foldername");
       }

           if (!SharedTable.checkPermission(nativePathname,
                                            handler.getPrincipal(),
                                            Permissions.OWNER)) {
                 throw new SecurityException("error.cannot_select_folder");
             }

   }
   catch(SecurityException e){
       throw e;
   }
   catch(Exception e){
       throw new RuntimeException("error.cannot_select_folder",e); }
   }
}
