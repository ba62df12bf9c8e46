package com.obbelio.map.server;

import com.obbelio.util.SortedProperties;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The server-wide properties that the administration pages change at run time (the default WMS
 * server, extra event listeners). They are kept in filesHome/WEB-INF/classes/system.properties,
 * read when the object is created and written by each setProperty.
 */
public class SystemProperties {
    private static final Object LOCK = new Object();

    private Properties properties = new SortedProperties();

    public SystemProperties() {
        synchronized (LOCK) {
            File file = getFile();
            if (file.exists()) {
                try {
                    InputStream is = new FileInputStream(file);
                    try {
                        properties.load(is);
                    } finally {
                        is.close();
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            }
        }
    }

    /**
     * @return the value, or null if the property is not set
     */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    /**
     * Sets the property and saves all the properties to the file.
     */
    public void setProperty(String name, String value) throws IOException {
        synchronized (LOCK) {
            properties.setProperty(name, value);
            OutputStream os = new FileOutputStream(getFile());
            try {
                properties.store(os, null);
            } finally {
                os.close();
            }
        }
    }

    private static File getFile() {
        return new File(new File(new File(Tools.getString("filesHome"), "WEB-INF"), "classes"), "system.properties");
    }
}
