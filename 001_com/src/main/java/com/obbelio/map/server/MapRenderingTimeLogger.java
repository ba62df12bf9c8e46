package com.obbelio.map.server;

import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to store Map rendering times in a binary file per workspace.
 * The first int contains the index of the last rendering time written. The following ints store the rendering
 * times. When every cell is used, writing starts again at the first cell.
 */
public class MapRenderingTimeLogger {
	private static final Log log = LogFactory.getLog(MapRenderingTimeLogger.class);
	public static final String MAP_RENDERING_LOG = "MapRendering.log";	
	
	
	private static MapRenderingTimeLogger mrtl= new MapRenderingTimeLogger();
	/**
	 * Cell 0 holds the index of the last cell written, and cells 1..1024 hold times. That makes a
	 * file of 4100 bytes.
	 */
	private static final int manyRow = 1025;
	/**
	 * Read once when the singleton is built. setWorkspacesHome replaces it.
	 */
	private String workspacesHome = Tools.getString("workspacesHome")+File.separator;
	
	private MapRenderingTimeLogger() {
	}
	/**
	 * This method is used to inform the MapRenderingTimeLogger about where it need to look for the mapRenderingTime Files
	 * @param ws the workspace Home directory
	 */
	public void setWorkspacesHome(String ws){
		workspacesHome=ws+File.separator;	
	}

	public void deleteFile(String decodedWorkspaceKey){
		// The key is decoded to get the workspace directory name.
		File file = new File(workspacesHome+StringUtil.decode(decodedWorkspaceKey),MAP_RENDERING_LOG);
		if (file.exists()){
			boolean b=file.delete();
			log.debug(MAP_RENDERING_LOG+" deleted: " + b);			
		}
	}	
	
	/**
	 * Reads the content of a log file into an int array
	 * @param file
	 * @return an int [] containing the content of the file argument
	 */
	private synchronized int [] getArray(File file){
		InputStream is=null;
		DataInputStream dis=null;
		// A short or unreadable file leaves the remaining cells at zero, and the error is only
		// logged.
		int []tab= new int[manyRow];
		try{
			is = new FileInputStream(file);
			dis = new DataInputStream(is);
			for (int c=0;c<manyRow;c++){
				tab[c]=dis.readInt();				
			}
		}catch(Exception e){
			log.warn("Error calculating and saving map rendering time: " + e.getMessage());
		}finally{
			try{
				if (is != null)
					is.close();
			}catch(Exception e2){
			}
		}
		return tab;			
	}
	
	/**
	 * Return an istance of the MapRenderingTimeLogger
	 * @return a MapRenderingTimeLogger
	 */
	public static MapRenderingTimeLogger getInstance() {
		return mrtl;		
	}
	
	
	/**
	 * Returns the maximum value of the map rendering that are saved in the current file
	 * @param decodedWorkSpaceKey
	 * @return the maximum rendering value (in millisecond)
	 */
	public int getMaximum(String decodedWorkSpaceKey){
		int tab[];
		File file = getLogFile(decodedWorkSpaceKey);
		if (!file.exists())
			return 0;
		tab=getArray(file);
		// Cell 0 is the index, so the scan starts at cell 1. Unused cells are zero, so the result
		// is never below 0 unless a negative time was logged.
		int max=tab[1];
		for (int c=2;c<tab.length;c++){
			if(max<tab[c])
				max=tab[c];
		}
		return max;		
	}
	
	private File getLogFile(String decodedWorkSpaceKey){
		return new File(workspacesHome+StringUtil.decode(decodedWorkSpaceKey),MAP_RENDERING_LOG);
	}

	/**
	 * Returns the number of entries held in the array: a used cell beyond the index means
	 * every cell has been written.
	 */
	private static int getEntryCount(int[] tab){
		for (int c=1;c<tab.length;c++){
			if (c>tab[0] && tab[c]!=0)
				return manyRow-1;
		}
		return tab[0];
	}

	
	/**
	 * Returns the average time (cumulative time/number of entries) of all map drawn of the current logfile 
	 * @param decodedWorkspaceKey
	 * @return the average time 
	 */
	public double getAverageTime(String decodedWorkspaceKey) {
		int tab[];
		File file = getLogFile(decodedWorkspaceKey);
		if (!file.exists())
			return 0;
		tab=new int[manyRow];
		tab=getArray(file);
		int somme=0;
		for (int c=1;c<tab.length;c++){
			somme+=tab[c];
		}
		// Before the first wrap, cell 0 equals the entry count, e.g. 3 entries summing 600 give
		// 200. An unreadable file leaves cell 0 at 0, giving NaN or infinity.
		return ((double)somme/getEntryCount(tab));
	}

	/**
	 * Returns the total number of maps drawn in the current  Log for a specific workspace
	 * @param decodedWorkspaceKey
	 * @return the total number of maps drawn
	 */
	public int getNumberOfMap(String decodedWorkspaceKey) {
		int tab[];
		File file = getLogFile(decodedWorkspaceKey);
		if (!file.exists())
			return 0;
		tab=new int[manyRow];
		tab=getArray(file);
		// This is the number of entries held in the log, 1..1024.
		return getEntryCount(tab);
	}

	/**
	 * Returns the minimum time the currentLog for that workspace 
	 * @param decodedWorkspaceKey
	 * @return minimum time recorded for map rendering
	 */
	public int getMinimum(String decodedWorkspaceKey){
		int tab[];
		File file = getLogFile(decodedWorkspaceKey);
		if (!file.exists())
			return 0;
		tab=getArray(file);
		int min=tab[1];
		int time=0;
		for (int c=2;c<tab.length;c++){
			time=tab[c];
			// Zero cells count as unused and are skipped.
			if (time!=0 && min>time)
				min=time;
		}			

		return min;
	}
	
	/**
	 * Log the map rendering information in a file, if the file does not exis, we create the file
	 * Information that is recorded is the index of the last entry, which wraps around after
	 * 1024 entries. For each entries, the map rendering time is saved.
	 * @param decodedworkspaceKey
	 * @param time
	 */
	public synchronized void log(String decodedworkspaceKey,int time) {
			// A null key is silently ignored.
			if(decodedworkspaceKey==null)
				return;
			File file = getLogFile(decodedworkspaceKey);
			DataOutputStream dos= null;	
			int[]tab= new int[manyRow];
			try{
				if (!file.exists()){
					file.createNewFile();				
					// A new file puts its first time in cell 1.
					tab[0]=1;
				}else{
					tab = getArray(file);
					// After cell 1024 the index wraps to 1 and overwrites the oldest time. For
					// example, 1024 becomes 1 and 7 becomes 8.
					if(tab[0] == manyRow - 1 ){//Every cell is used: start again at the first cell
						tab[0]=1;	
					}else{
						tab[0]++;
					}
				}
				tab[tab[0]]=time;					
				
				// The whole array is rewritten on every call. Both this method and getArray lock
				// the singleton, so concurrent writes do not interleave.
				OutputStream fos = new FileOutputStream(file);
				dos = new DataOutputStream( fos );	
				for (int c=0;c<tab.length;c++){
					dos.writeInt(tab[c]);	
				}
			}catch(Exception e){
				// Failures are only logged, and the time is lost.
				log.warn("Error calculating and saving map rendering time: " + e.getMessage() );
			}finally{
				if (dos !=null)
					try{
						dos.flush();
						// Closing the data stream also closes the file stream.
						dos.close();
					}catch(Exception e){}
				}
	}
}
