package com.obbelio.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Observable;

public class HttpMultipartRequestParam extends Observable {
    /** Reference to the multipart request, used for obtaining the boundary between parameters */
    private HttpMultipartRequest m_cmr = null;
    /** the value of the parameter */
    private Object m_value = null;
    /** the name of the parameter */
    private String m_name = null;

    /**
     * Constructor
     *
     * @param cmr
     *  a multipart resquest
     * @param strName
     *  name of the parameter
     * @param value
     *  value of the parameter
     */
    public HttpMultipartRequestParam(HttpMultipartRequest cmr, String strName, Object value) {
        m_cmr = cmr;
        m_name = strName;
        m_value = value;
    }

    /**
     * Gets the parameter description
     *
     * @return the parameter description
     */
    public String getDescription() {
        StringBuffer sb = new StringBuffer("--");
        sb.append(m_cmr.getBoundary());
        sb.append("\r\n");
        sb.append("content-disposition: form-data;");
        // check the value type
        if (m_value instanceof File) {
            // cast the value
            File file = (File) m_value;
            sb.append(" name=\"");
            sb.append(m_name);
            sb.append("\";");
            sb.append(" filename=\"");
            sb.append(file.getName());
            sb.append("\"");
            sb.append("\r\n");
            sb.append("Content-type: application/octet-stream");
            sb.append("\r\n");
            sb.append("\r\n");
        } else if (m_value instanceof String) {
            sb.append(" name=\"");
            sb.append(m_name);
            sb.append("\"");
            sb.append("\r\n");
            sb.append("\r\n");
        } else {
            throw new RuntimeException("unsupported content type");
        }
        return sb.toString();
    }

    /**
     * Returns a reference to the multipart request
     *
     * @return
     *  a reference to the multipart request
     */
    public HttpMultipartRequest getHttpMultipartRequest() {
        return m_cmr;
    }

    /**
     * Gets the length of the parameter
     *
     * @return
     *  the length of the parameter
     */
    public long getLength() {
        long lLength = 0;
        lLength = getDescription().getBytes().length;
        if (m_value instanceof File) {
            lLength += ((File) m_value).length() + 2;
        } else {
            lLength += (m_value.toString().getBytes().length + 2);
        }
        return lLength;
    }

    /**
     * Obtains the name of the parameter
     *
     * @return
     *  the name of the parameter
     */
    public String getName() {
        return m_name;
    }

    /**
     * Returns the value of the parameter
     *
     * @return
     *  the value of the parameter
     */
    public Object getValue() {
        return m_value;
    }

    /**
     * Notifies the observers during the execution
     *
     * @param lBytesProcessed
     *  the number of bytes processed
     */
    public void notifyObservers(long lBytesProcessed) {
        if (countObservers() > 0) {
            String strName = null;
            if (m_value instanceof File) {
                strName = ((File) m_value).getName();
            } else {
                strName = "";
            }
            Object obj = new Object[] { strName, new Long(lBytesProcessed) };
            setChanged();
            notifyObservers(obj);
        }
    }

    /**
     * Sets a reference to a new multipart request
     *
     * @param newM_cmr
     *  new multipart request
     */
    public void setHttpMultipartRequest(HttpMultipartRequest newM_cmr) {
        m_cmr = newM_cmr;
    }

    /**
     * Sets a new name for the parameter
     *
     * @param newM_name
     *  a new name for the parameter
     */
    public void setName(String newM_name) {
        m_name = newM_name;
    }

    /**
     * Sets a new value for the parameter
     *
     * @param newM_value
     *  a new value for the parameter
     */
    public void setValue(Object newM_value) {
        m_value = newM_value;
    }

    /**
     * Writes the parameter to an output stream
     *
     * @param out
     *  the OutputStream where to write the parameter
     */
    public void writeTo(OutputStream out) throws IOException {
        FileInputStream fis = null;

        byte[] bya = getDescription().getBytes();
        out.write(bya);
        notifyObservers(bya.length);
        if (m_value instanceof File) {
            try {
                // create a buffer for reading the bytes of the file
                int iBufferSize = 10240;
                int iRtn = 0;
                byte[] theBuffer = new byte[iBufferSize];

                // cast the value
                File file = (File) m_value;
                fis = new FileInputStream(file);
                // read bytes from the file
                while ((iRtn = fis.read(theBuffer)) != -1) {
                    if (iRtn<iBufferSize) out.write(theBuffer,0,iRtn);
                    else out.write(theBuffer);
                    notifyObservers(iRtn);
                }
            } finally {
                if (fis!=null) fis.close();
            }

            // write CRLF
            out.write('\r');
            out.write('\n');
            notifyObservers(2);

        } else if (m_value instanceof String) {
            // write the data
            bya = new StringBuffer(m_value.toString()).append('\r').append('\n').toString().getBytes();
            out.write(bya);
            notifyObservers(bya.length);
        } else {
            throw new IllegalArgumentException("Only file and string arguments are supported.");
        }
    }
}
