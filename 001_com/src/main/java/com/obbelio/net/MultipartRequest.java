package com.obbelio.net;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * A parsed multipart/form-data request: its form fields, and its files, each saved to a temporary
 * file. A file field sent without a file gives a file whose upload name is "unknown".
 */
public class MultipartRequest {

    private Map parameters = new LinkedHashMap();
    private Map files = new LinkedHashMap();

    public MultipartRequest(HttpServletRequest request) throws Exception {
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        // File names are handed on as their raw bytes; callers decode them.
        upload.setHeaderEncoding("ISO-8859-1");
        String encoding = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8";
        List items = upload.parseRequest(request);
        for (Iterator it = items.iterator(); it.hasNext();) {
            FileItem item = (FileItem) it.next();
            if (item.isFormField()) {
                parameters.put(item.getFieldName(), item.getString(encoding));
            } else {
                String name = item.getName();
                if (name == null || name.length() == 0) {
                    name = "unknown";
                } else {
                    // some browsers send the full client path
                    name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                }
                UploadedFile file = new UploadedFile(name, item.getContentType(), tempDir);
                item.write(file);
                item.delete();
                files.put(item.getFieldName(), file);
            }
        }
    }

    public String getParameter(String name) {
        return (String) parameters.get(name);
    }

    public Enumeration getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    public UploadedFile getFile(String name) {
        return (UploadedFile) files.get(name);
    }

    public Enumeration getFileNames() {
        return Collections.enumeration(files.keySet());
    }
}
