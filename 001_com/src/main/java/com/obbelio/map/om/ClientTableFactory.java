package com.obbelio.map.om;

import com.obbelio.map.parser.wor.MapInfoTable;
import com.obbelio.map.publisher.client.PublisherCommunicationDevice;
import com.obbelio.map.publisher.client.PublisherContext;
import com.obbelio.map.publisher.client.PublisherError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientTableFactory implements TableFactory {
    private static final Log log = LogFactory.getLog(ClientTableFactory.class);
    private PublisherContext context;
    /** The directory in which the tab files are located. */
    protected File directory = null;

    /**
     * Constructor for ClientTableFactory.
     *
     * @param directory the directory in which the tabFiles are located
     * @param context the publisher context
     */
    public ClientTableFactory(File directory, PublisherContext context) {
        this.directory = directory;
        this.context = context;
    }

    /**
     * gets a MapInfoTable opened in the context of the directory
     *
     * @param file the file to open
     *
     * @return a MapInfoTable
     *
     * @throws Exception if any or file not found
     */
    protected MapInfoTable getMapInfoTable(File file)
        throws Exception {
        //
        // if the file is not absolute, make it absolute
        if (!file.isAbsolute()) {
            // Relative paths are resolved against the tab directory, e.g. roads.tab becomes
            // roads.tab inside that directory.
            file = new File(directory, file.toString());
        }

        //
        // construct and open a new MapInfo Table
        MapInfoTable mapInfoTable = new MapInfoTable();

        // The inner try turns a missing file into a FileNotFoundException whose message is a
        // resource key. Thrown inside the outer try, it falls to the final catch (Exception) and
        // is reported as TabFileParser.
        try {
            try {
                mapInfoTable.open(file);
            } catch (FileNotFoundException ex) {
                throw new FileNotFoundException("FileNotFoundError.message");
            }
        } catch (MissingResourceException e) {
            // The key of this exception is taken as the charset name in the report. The exception
            // is then rethrown, so the layer is not loaded.
            log.error(e);

            ((PublisherError) context.getAttribute("publisherError"))
                .showError("UnknowEncoding", "file=" +
                    URLEncoder.encode(file.getAbsolutePath(), "utf-8") +
                    "&charset=" + URLEncoder.encode(e.getKey(), "utf-8"));
            // An exception thrown from this handler or the next one is not caught by the later
            // catch (Exception), so each failure is reported only once.
            throw e;
        } catch (UnsupportedEncodingException e) {
            //Not successful, try again with a unicode conversion
            log.error(e);

            //Convert the file to unicode through the communication device
            FileInputStream fis = new FileInputStream(mapInfoTable.getFile());
            InputStream is = null;

            try {
                try {
                    // A failed conversion is reported as ServerEncoding and rethrown. The finally
                    // block still closes the file stream.
                    PublisherCommunicationDevice comm = (PublisherCommunicationDevice) context.getAttribute(
                            "communicationDevice");
                    is = comm.convertFileToUnicode(fis,
                            mapInfoTable.getCharset());
                } catch (Exception ee) {
                    log.error(ee);

                    ((PublisherError) context.getAttribute("publisherError")).showError(
                        "ServerEncoding",
                        "file=" + URLEncoder.encode(file.getAbsolutePath(),
                            "utf-8") + "&charset=" +
                        URLEncoder.encode(mapInfoTable.getCharset(), "utf-8"));
                    //If an error occure show error and stop loading the layer
                    throw ee;
                }

                try {
                    //Try again
                    mapInfoTable.open(is, "UTF8");
                } catch (Exception ee) {
                    // The converted stream also failed to parse; report it as TabFileParser and
                    // stop loading.
                    log.error(ee);

                    ((PublisherError) context.getAttribute("publisherError")).showError(
                        "TabFileParser",
                        "file=" + URLEncoder.encode(file.getAbsolutePath(),
                            "utf-8"));
                    //If an error occure show error and stop loading the layer
                    throw ee;
                }
            } finally {
                //Release read of file
                fis.close();
            }
        }
        // Show error of wrong file format
        catch (Exception e) {
            // Any other failure, including the missing-file case above, is reported with its
            // message and rethrown.
            log.error(e);

            ((PublisherError) context.getAttribute("publisherError")).showError(
                "TabFileParser",
                "file=" +
                URLEncoder.encode(file.getAbsolutePath(), "utf-8") +
                "&errorMsg=" + URLEncoder.encode(
                    (e.getMessage() != null) ? e.getMessage() : e.toString(), "utf-8"));

            throw e;
        }

        return mapInfoTable;
    }

    /**
     * @see com.obbelio.map.om.TableFactory#createTable(java.io.File)
     */
    public Table createTable(File file) throws Exception {
        MapInfoTable mapInfoTable = getMapInfoTable(file);
        // Maps the table type to a class name through the com.obbelio.map.om.types bundle; a missing
        // bundle throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle(
                "com.obbelio.map.om.types");
        // Lower-cased, so keys in the bundle must be lower case. An unknown type yields an
        // UnsupportedTable built from the file as passed in, not the resolved path.
        String tableType = mapInfoTable.getType().toLowerCase();

        // if we recognize the type
        if (bundle.containsKey(tableType)) {
            String clazz = bundle.getString(tableType);
            // The named class must have a public no-argument constructor and implement
            // PersistentTable; otherwise newInstance or the cast throws.
            Class aclass = getClass().getClassLoader().loadClass(clazz);
            PersistentTable table = (PersistentTable) aclass.newInstance();
            table.setFile(mapInfoTable.getFile());
            table.setMapInfoTable(mapInfoTable);

            return table;
        } else {
            // otherwise, let's return an unsupported table
            return new UnsupportedTable(file);
        }
    }
}
