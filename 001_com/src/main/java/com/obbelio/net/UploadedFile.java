/*
 * A File at a fresh temporary path that also keeps the uploaded file's original name and content
 * type.
 */
package com.obbelio.net;

import java.io.File;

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
    
    private static String createUniqueFilename(File tempDir)
    {
        // Tries "upl" plus the current milliseconds in tempDir until the name is unused; the file
        // itself is not created here.
        File f;
        do { 
        	f = new File(tempDir,"upl"+System.currentTimeMillis());
        } while(f.exists());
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
