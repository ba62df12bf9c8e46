/*
 * An Ant task that shows a Swing file chooser limited to .csv and .txt files and stores the chosen
 * absolute path in the project property whose name is held in addproperty. dialogType picks the
 * behaviour: the value "save" gets a save dialog, and any other value gets the open dialog title.
 * The open-specific overwrite warning only runs when the value equals "open". Declining the
 * chooser or either confirmation throws BuildException, which stops the build.
 */
package com.obbelio.util.bundletranslator;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class AntFileDialogTask extends Task {

    public static String TYPE_OPEN = "open";
    public static String TYPE_SAVE = "save";
    private String addproperty;
    private String dialogType;

    public String getAddProperty() {
        return addproperty;
    }

    public void setAddProperty(String prop) {
        this.addproperty = prop;
    }

    @Override
    public void execute() throws BuildException {
        JFileChooser fileDialog = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "CSV Files ( *.csv, *.txt) ", "csv", "txt");
        int returnVal = 0;
        fileDialog.setFileFilter(filter);
        // dialogType must be set before execute runs; if it is null this call throws
        // NullPointerException.
        if (getDialogType().equals(TYPE_SAVE)) {
            fileDialog.setDialogTitle("Save export file");
            fileDialog.setDialogType(JFileChooser.SAVE_DIALOG);
            returnVal = fileDialog.showSaveDialog(new JFrame() {
            });
        } else {
            fileDialog.setDialogTitle("Open export file");
            fileDialog.setDialogType(JFileChooser.OPEN_DIALOG);
            returnVal = fileDialog.showOpenDialog(new JFrame() {
            });
        }
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileDialog.getSelectedFile();
            String fileName = selectedFile.getAbsolutePath();
            // Choosing an existing file for a save asks before going on; any answer other than
            // Yes, including closing the box, aborts the task.
            if (getDialogType().equals(TYPE_SAVE) && selectedFile.exists()) {
                int answer = JOptionPane.showConfirmDialog(null, " The file "
                        + selectedFile.getName() + " exists. \n"
                        + " Do you want to continue ? ", "File exists",
                        JOptionPane.YES_NO_OPTION);
                if (answer != JOptionPane.YES_OPTION) {
                    throw new BuildException("Task canceled by the user.");
                }
            }
            // An approved open always asks for confirmation because the chosen file's strings
            // replace the existing bundles, and only Yes lets the task continue.
            if (getDialogType().equals(TYPE_OPEN)) {
                int answer = JOptionPane.showConfirmDialog(
                        null,
                        " All the existing bundles will be overwritten with the new translation strings \n"
                        + " from the file " + selectedFile.getName() + "\n"
                        + " Do you want to continue ? ", "Warning",
                        JOptionPane.YES_NO_OPTION);
                if (answer != JOptionPane.YES_OPTION) {
                    throw new BuildException("Task canceled by the user.");
                }
            }
            // The extension is only added for a new file whose path contains neither ".csv" nor
            // ".txt" anywhere, so "/out/bundles" becomes "/out/bundles.csv" while "/out/a.txt.bak"
            // is kept as is.
            if (getDialogType().equals(TYPE_SAVE) && !selectedFile.exists()) {
                if (!fileName.contains(".csv") && !fileName.contains(".txt")) {
                    fileName += ".csv";
                }
            }
            // Later build steps read the chosen path from this property, so addproperty must hold
            // the property name.
            getProject().setProperty(getAddProperty(), fileName);
        } else {
            throw new BuildException("Task cancel by the user.");
        }
    }

    public String getDialogType() {
        return dialogType;
    }

    public void setDialogType(String dialogType) {
        this.dialogType = dialogType;
    }
}
