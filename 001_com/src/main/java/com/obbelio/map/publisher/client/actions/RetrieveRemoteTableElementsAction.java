/*
 * Asks the communication device for properties describing the workspace named by the
 * "workspaceUpdated" attribute and rebuilds from them an array of RemoteTableElement, stored as
 * "remoteTableElements". Tables are read from keys old.table<i>.*, files from
 * old.table<i>.file<j>.* and shared-table fields from old.table<i>.shared.field<k>.*. Each index
 * starts at 0 and stops at the first missing name key, so a gap ends that list.
 */
package com.obbelio.map.publisher.client.actions;

import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.publisher.client.PublisherCommunicationDevice;
import com.obbelio.map.publisher.client.RemoteTableElement;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveRemoteTableElementsAction extends AbstractAction {
    private static final Log log = LogFactory.getLog(RetrieveRemoteTableElementsAction.class);


   public void execute() throws Exception {
       PublisherCommunicationDevice comm = (PublisherCommunicationDevice) context.getAttribute("communicationDevice");

       Properties props = comm.getWorkspaceInfo((String)context.getAttribute("workspaceUpdated"));
       String filename = null;
       String name = null;
       int i=0, j=0, k=0;
       Vector v = new Vector();
       log.debug("properties=" + props);
       // Example: name keys for table0 and table1 but none for table2 give two elements; a table3
       // after a missing table2 is never read.
       while ((name = props.getProperty("old.table"+i+".identifier")) != null) {
           RemoteTableElement rte = new RemoteTableElement(name);
           j=0;
           while ((filename = props.getProperty("old.table"+i+".file"+j+".name")) != null) {
               // Once a file's name key exists, its length and date keys must be present and
               // numeric, or new Long throws NumberFormatException.
               long length = (new Long(props.getProperty("old.table"+i+".file"+j+".length"))).longValue();
               long date = (new Long(props.getProperty("old.table"+i+".file"+j+".date"))).longValue();
               j++;
               rte.addFile(new File(filename), date, length);
           }
           // A missing value, or any value other than "true" in any case, gives false.
           boolean shared = (new Boolean(props.getProperty("old.table"+i+".shared"))).booleanValue();
           boolean useShared = (new Boolean(props.getProperty("old.table"+i+".useShared"))).booleanValue();
           rte.setShared(shared);
           rte.setUseShared(useShared);
           if (shared) {
               k=0;
               Vector columns = new Vector();
               String cname = null;
               while ((cname = props.getProperty("old.table"+i+".shared.field"+k+".name")) != null) {
                   // Fields are rebuilt from just a name and a type, always passing false as the
                   // third argument.
                   columns.addElement(new ColumnDefinition(cname, props.getProperty("old.table"+i+".shared.field"+k+".type"), false));
                   k++;
               }
               ColumnDefinition[] cds = new ColumnDefinition[columns.size()];
               columns.copyInto(cds);
               rte.setCols(cds);
           }
           if (useShared) {
               // Only tables that use a shared table read the pathname key, which names that
               // table.
               rte.setSharedTable(props.getProperty("old.table"+i+".pathname"));
           }
           v.addElement(rte);
           i++;
       }
       RemoteTableElement[] rte = new RemoteTableElement[v.size()];
       v.copyInto(rte);
       context.setAttribute("remoteTableElements", rte);

   }
}
