/*
 * Opens a native AWT file dialog on its own thread and passes the absolute path of the chosen file
 * to every registered listener. If the user cancels or anything fails, the listeners get null.
 * Call setExt and setTitle before starting the thread, because run reads both. The ext value holds
 * either a directory plus a "*" pattern, or a pattern list with ";". Listeners are called on the
 * dialog thread after the dialog closes.
 */
package com.obbelio.map.publisher.client;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileDialogThread implements Runnable
{
	private static final Log log = LogFactory.getLog(FileDialogThread.class);

	private Vector fileDialogListeners = new Vector();
	private String ext = null;
	private String title = null;
	private String filePath = null;


	public void addFileDialogListener(FileDialogListener sfl)
	{
		fileDialogListeners.addElement(sfl);
	}

	public void setExt(String ext)
	{
		this.ext=ext;
	}

	public void setTitle(String title)
	{
		this.title=title;
	}

	public void run()
	{		
		try
		{
			// These lookups test whether the access-control classes exist. If they are missing,
			// the catch opens the dialog directly without doPrivileged.
			Class.forName("java.security.AccessController");
			Class.forName("java.security.PrivilegedAction");                
			AccessController.doPrivileged(new PrivilegedAction(){
				public Object run () {
					filePath = browseFile(ext);
					return null;
				}
			} );	
		}
		catch (ClassNotFoundException e)
		{
			filePath = browseFile(ext);
		}

		// At this point filePath is null when nothing was chosen.
		for (int i=0;i<fileDialogListeners.size();i++)
		{
			FileDialogListener listener = (FileDialogListener)fileDialogListeners.elementAt(i);
			listener.fileChoosedEvent(filePath);
		}
	}

	public String browseFile(String ext){
		String filePattern =null;
		File file = null;
		Frame frame = new Frame();
		frame.hide();

		String pathname = null;
		try {
			FileDialog fileDialog = new FileDialog(frame, title );			
			// "C:\data\*.WOR" opens in "C:\data" with the pattern "*.WOR". Plain "*.WOR" has no
			// separator and opens in the user home. A value with no "*" makes substring throw, and
			// the catch returns null.
			if (ext.indexOf(';') == -1){
				String path;
				if (ext.lastIndexOf(java.io.File.separator) == -1) {
					path = System.getProperty("user.home");
				}
				else {
					path = ext.substring(0, ext.lastIndexOf(java.io.File.separator));
				}
				String separator = System.getProperty("file.separator");
				path.lastIndexOf(separator.charAt(0));
				pathname = path;
				filePattern = ext.substring(ext.lastIndexOf("*"));
			}else {
				// For a list with ";", the whole string becomes the pattern and the dialog starts
				// in the user home.
				pathname = System.getProperty("user.home");
				filePattern = ext;
			}
			fileDialog.setDirectory(pathname);
			fileDialog.setFile(filePattern);

			show(fileDialog, frame);

			try {
				// When the dialog is cancelled, getFile is null and the File constructor throws.
				// That becomes null here, then a logged FileNotFoundException, so the method
				// returns null.
				file = new File(fileDialog.getDirectory(), fileDialog.getFile());
			}
			catch (NullPointerException e) {
				file = null;
			}
			if (file == null)
				throw new FileNotFoundException("No file selected");
			return file.getAbsolutePath();
		}
		catch (Exception e) {
			log.error(e);			
			return null; 
		}
		finally {
			// The hidden owner frame is released whether or not a file was chosen.
			frame.dispose();
		}
	}

	/**
	 * Centres the window using its packed size. For a 400x300 window on a 1280x1024 screen it
	 * moves to (440, 362).
	 */
	public void show(Window window, Frame frame) {
		window.pack();
		Dimension d = window.size();
		Dimension dw = Toolkit.getDefaultToolkit().getScreenSize();
		window.move((dw.width-d.width)/2, (dw.height-d.height)/2);
		window.show();
		window.toFront();
		window.move((dw.width-d.width)/2, (dw.height-d.height)/2);
	}
}
