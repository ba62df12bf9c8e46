/*
 * Holds string constants for writing XML-style log elements. Each element has an opening tag and a
 * matching END_ closing tag, and some elements also have a bare name prefixed with an underscore.
 * Classes that implement this interface can use the names without qualifying them.
 */
package com.obbelio.map.log;

/**
 * Interface fields are implicitly public static final, so the modifiers add nothing. Each value is
 * a compile-time constant that is inlined into callers, so changing one means recompiling every
 * class that uses it.
 */
public interface Constants {    
            
    public static final String OPERATIONS_LOGGER = "operations";

    /**
     * Each END_ constant is its opening tag with a slash after the first angle bracket, so
     * concatenating DESC, a value and END_DESC yields <Desc>value</Desc>.
     */
    public static final String OP = "<Op>";
    public static final String END_OP = "</Op>";
    
    /**
     * The underscore constants hold the element name without angle brackets. Only Desc, Caller,
     * Project, Info, Successfully, RemoteAddress, RemoteUser, HostName and Referer have one.
     */
    public static final String _DESC = "Desc";
    public static final String DESC = "<Desc>";
    public static final String END_DESC = "</Desc>";
    
    /**
     * TargetPrincipal, like Op, Permission, Path, RootDir, Error, Date, FileName, Name, URL and
     * Size, has only the tag pair and no bare name.
     */
    public static final String TARGET_PRINCIPAL = "<TargetPrincipal>";
    public static final String END_TARGET_PRINCIPAL = "</TargetPrincipal>";
        
    public static final String _CALLER = "Caller";
    public static final String CALLER = "<Caller>";
    public static final String END_CALLER = "</Caller>";
    
    public static final String PROJECT = "<Project>";
    /**
     * Here the bare name is declared after the opening tag instead of before it; declaration order
     * does not affect the values.
     */
    public static final String _PROJECT = "Project";
    public static final String END_PROJECT = "</Project>";

    public static final String PERMISSION = "<Permission>";
    public static final String END_PERMISSION = "</Permission>";
    
    public static final String PATH = "<Path>";
    public static final String END_PATH = "</Path>";
    
    public static final String ROOT_DIR = "<RootDir>";
    public static final String END_ROOT_DIR = "</RootDir>";
    
    public static final String _INFO = "Info";
    public static final String INFO = "<Info>";
    public static final String END_INFO = "</Info>";
    
    public static final String ERROR = "<Error>";
    public static final String END_ERROR = "</Error>";
    
    public static final String _SUCCESSFULLY = "Successfully";
    public static final String SUCCESSFULLY = "<Successfully>";
    public static final String END_SUCCESSFULLY = "</Successfully>";
    
    public static final String _REMOTE_ADDRESS = "RemoteAddress";
    public static final String REMOTE_ADDRESS = "<RemoteAddress>";
    public static final String END_REMOTE_ADDRESS = "</RemoteAddress>";
    
    public static final String _REMOTE_USER = "RemoteUser";
    public static final String REMOTE_USER = "<RemoteUser>";
    public static final String END_REMOTE_USER = "</RemoteUser>";
            
    public static final String _HOST_NAME = "HostName";
    public static final String HOST_NAME = "<HostName>";
    public static final String END_HOST_NAME = "</HostName>";
    
    public static final String DATE = "<Date>";
    public static final String END_DATE = "</Date>";
    
    public static final String _REFERER = "Referer";
    public static final String REFERER = "<Referer>";    
    public static final String END_REFERER = "</Referer>";
    
    /**
     * The constant name and its element text differ, so search for the tag text when looking for
     * where a FileName element is built.
     */
    public static final String FILENAME = "<FileName>";
    public static final String END_FILENAME = "</FileName>";
    
    public static final String NAME = "<Name>";
    public static final String END_NAME = "</Name>";
    
    public static final String URL = "<URL>";
    public static final String END_URL = "</URL>";
    
    public static final String SIZE = "<Size>";
    public static final String END_SIZE = "</Size>";
    
}
