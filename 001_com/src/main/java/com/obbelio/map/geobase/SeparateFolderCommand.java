/*
 * Splits a folder path below a reference directory into its chain of directories, from the first
 * level under the reference down to the folder itself. Setting either path reruns execute, which
 * does nothing until both are set. The getters then read the resulting array by index.
 */
package com.obbelio.map.geobase;

import com.obbelio.servlets.Command;

import java.io.File;
import java.util.Vector;

public class SeparateFolderCommand implements Command {

    private String refPath = null;
    private String path = null;
    /**
     * Ordered from outermost to innermost, and null until execute runs with both paths set.
     */
    private File[] elements = null;

    public SeparateFolderCommand() {
    }

    public boolean isReadyToCallExecute() {
        if ((path == null) || (refPath == null)) {
            return false;
        }
        else {
            return true;
        }
    }

    public void reset() {
    }

    public void execute() throws Exception {

        if (! isReadyToCallExecute() ) {
            return;
        }

        // Canonical forms resolve "." and "..", so the stop test can compare directories with
        // equals.
        File currentDir = new File(refPath, path).getCanonicalFile();
        File file = new File(refPath).getCanonicalFile();

        Vector vector = new Vector();
        // An empty path means the reference directory itself and yields no elements.
        if (!path.equals("")) {
            // Walks up until it reaches refPath itself or the top of the file system. For example,
            // refPath /data and path a/b give [/data/a, /data/a/b].
            while(currentDir != null && !(currentDir.equals(file))) {
                vector.insertElementAt(currentDir,0);
                currentDir = currentDir.getParentFile();
            }
        }

        elements = new File[vector.size()];
        vector.copyInto(elements);

    }

    public void setPath(String path) throws Exception {
        this.path = path;
        execute();
    }

    public void setRefPath(String refPath) throws Exception {
        this.refPath = refPath;
        execute();
    }

    public int getCount() {
        return elements.length;
    }

    public String getName(int index) {
        return elements[index].getName();
    }

    public String getPathElement(int index) {
        return elements[index].getAbsolutePath();
    }

}
