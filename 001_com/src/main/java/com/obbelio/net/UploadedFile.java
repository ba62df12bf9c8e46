package com.obbelio.net;

import java.io.File;
import java.io.IOException;

public class UploadedFile extends File
{
    private String uploadFilename;
    private String type;
    
    UploadedFile(String uploadFilename, String type, File tempDir)
    {
        super(createUniqueFilename(tempDir));
        
        this.uploadFilename = uploadFilename;
        this.type = type;
    }
    
    /**
     * Loops until "upl" plus the current millisecond names nothing in tempDir. The file itself is
     * created here, so no other call can be given the same name.
     */
    private static String createUniqueFilename(File tempDir)
    {
        File f;
        try {
            do { 
            	f = new File(tempDir,"upl"+System.currentTimeMillis());
            } while(!f.createNewFile());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return f.getPath();
    }
    
    public String getContentType()
    {
        return type;
    }

    public String getUploadFilename()
    {
        return uploadFilename;
    }
}
