/*
 * Lists the folders and tables in one folder of a configured root that a given principal may see,
 * folders first. The root description, folder and principal name must all be set. setCurrentFolder
 * and setPrincipal each rerun execute but setRootDescription does not, so the root description has
 * to be set before the last of those calls. execute rejects a folder outside the root, filters the
 * child nodes by role, file type and USE permission, then sorts them for getCount and getNode.
 */
package com.obbelio.map.geobase;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.geobase.node.FolderNode;
import com.obbelio.map.geobase.node.Node;
import com.obbelio.map.geobase.node.NodeFactory;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.security.Role;
import com.obbelio.servlets.Command;

import java.io.File;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ShowFolderCommand implements Command {

    private String rootDescription = null;
    private String currentFolder = null;
    private Node[] nodes = null;
    private String principal = null;

    public ShowFolderCommand() {
    }

    public boolean isReadyToCallExecute() {
        if ((currentFolder == null) || (principal == null) || (rootDescription == null)) {
            return false;
        }
        else {
            return true;
        }
    }

    public void reset() {
    }

    public void execute() throws Exception {

        if (!isReadyToCallExecute()) {
            return;
        }

		// Both paths are made canonical, so ".." in currentFolder is resolved before the
		// containment test.
		File rootDir = new File(RootReference.getAbsolutePath(
                rootDescription, "")).getCanonicalFile();
		File folderDir = new File(RootReference.getAbsolutePath(
                rootDescription, currentFolder)).getCanonicalFile();
		// A folder outside the root gives an empty listing, not an error.
		if (!isWithin(rootDir, folderDir)) {
			nodes = new Node[0];
			return;
		}

		NodeFactory factory = new NodeFactory();
		nodes = factory.getChildNodes(folderDir.getPath());

		Principal caller = new PrincipalImpl(this.principal);

		List l = new ArrayList(nodes != null ? nodes.length : 0);
		Principal principal = new PrincipalImpl(this.principal);
		if (nodes != null) {
			for (int i = 0; i < nodes.length; i++) {
				// System administrators see every child node, with no type filter or permission
				// check.
				if (Role.isUserInRole(principal, "SystemAdministrator")) {
					l.add(nodes[i]);
				} else if ( (nodes[i].getPath().toLowerCase().endsWith(".tab") ||
                             (nodes[i] instanceof FolderNode) ||
                             nodes[i].getPath().toLowerCase().endsWith(".ssd")) &&
                            !((nodes[i] instanceof FolderNode) &&
							nodes[i].getPath().endsWith("__instantdb"))) {

                    // only list tables the caller may use
                    new SharedTable(nodes[i].getPath(), 0);
					// Other callers only get .tab and .ssd files (extension case ignored) and
					// folders not ending in __instantdb, and only if they hold USE permission.
					if ( SharedTable.checkPermission(nodes[i].getPath(), caller, Permissions.USE)) {
                        l.add(nodes[i]);
                    }
				}
			}
		}


        nodes = (Node[])l.toArray(new Node[l.size()]);

        // folders first, then by name ignoring case
        Arrays.sort(nodes, new Comparator() {
			public int compare(Object o1, Object o2) {

				if( (o1 instanceof FolderNode) && (o2 instanceof FolderNode))
					return ((Node)o1).getName().compareToIgnoreCase(
						((Node)o2).getName());
				// Only the sign matters to the sort; 27 has no other meaning.
				if(o1 instanceof FolderNode)
					return -27;
				if(o2 instanceof FolderNode)
					return 27;
				return ((Node)o1).getName().compareToIgnoreCase(
					((Node)o2).getName());
			}

			public boolean equals(Object o1, Object o2) {
				return ((Node)o1).getName().equals(
					((Node)o2).getName());

			}

		});
    }

    public void setCurrentFolder(String currentFolder) throws Exception {
        this.currentFolder = currentFolder;
        execute();
    }

    public void setRootDescription(String rootDescription) {
        this.rootDescription = rootDescription;
    }

    public int getCount() {
        return nodes.length;
    }

    public Node getNode(int index) {
        return nodes[index];
    }

	public void setPrincipal(String principal) throws Exception {
		this.principal = principal;
		this.execute();
	}

	private static boolean isWithin(File base, File target) {
		String basePath = base.getPath();
		String targetPath = target.getPath();
		if (targetPath.equals(basePath)) {
			return true;
		}
		// The separator is appended so that /data/maps2 is not taken to lie within /data/maps.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

}
