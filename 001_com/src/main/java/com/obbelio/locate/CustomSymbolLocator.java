/*
 * Finds files by exact name under a root directory and lists every file beneath it, walking the
 * tree recursively. Two FileFilters built once in the constructor split each directory's entries
 * into plain files and subdirectories, and both the search and the listing use them.
 */
package com.obbelio.locate;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Utility class for locating files in a directory structure
 */
public class CustomSymbolLocator {
	
	private static Logger log = Logger.getLogger( CustomSymbolLocator.class );
	
	private final File root;
	private final FileFilter isFile;
	private final FileFilter isDir;
	
	
	public CustomSymbolLocator(File root) {
		this.root = root;
		isFile = new FileFilter(){
			public boolean accept(File file) {
				if ( file.isFile() )
					return true;
				return false;
			}
		};
		isDir = new FileFilter(){
			public boolean accept(File file){
				if ( file.isDirectory() )
					return true;
				return false;
			}
		};
		
	}
	
	public boolean exists( String fileName ){
		File file = locate(fileName);
		return (file!=null);
	}
	
	/**
	 * Search for the specified fileName in this root directory (recursively)
	 * @param fileName
	 * @return the File object associated with the specified fileName 
	 */
	public File locate( String fileName ) {
		return locate( root, fileName );
	}
	
	/**
	 * Depth-first search: the files directly in parent are checked before any subdirectory is
	 * entered, and the first match stops the whole walk, so with a.txt both in the root and in
	 * root/sub the root copy is returned. The name test uses String.equals, so it is
	 * case-sensitive.
	 */
	private File locate( File parent, String fileName ) {
		
		log.debug("Searching in directory: " + parent.getAbsolutePath() );
		File[] files = parent.listFiles(isFile);
		for ( File file : files ){
			if ( file.getName().equals(fileName) ){
				log.debug("Found file: " + file );
				return file;
			}
		}
		File[] dirs = parent.listFiles(isDir);
		for ( File dir : dirs ){
			File temp = locate( dir, fileName ); 
			if ( temp != null ) return temp;
		}
		log.debug("File not found in directory " + parent );
		return null;
	}
	

    /**
     * Return an array of files managed by this locator
     */
    public File[] listFiles(){
    	
		List<File> files = new ArrayList<File>(); 
		// A root that is not a directory yields an empty array instead of a walk.
		if ( root.isDirectory() ) {				
					files = listFiles( root );
		}    	
    	return  files.toArray( new File[0] );
    }
    
    public List<File> listFiles( File root ){
    	List<File> files = new ArrayList<File>();
        for ( File file : root.listFiles(isFile) ){
        	files.add(file);
        }
    	for ( File file : root.listFiles(isDir) ){
    		files.addAll( listFiles(file) );
    	}
    	return files;
    }

}
