package com.obbelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Esta clase nos sirve para recibir inputs via HTTP.
 * El method getOutputStream nos da un output stream por el cual imprimir los bytes recibidos,
 * que se leen desde getInputStream.
 * El run() crea un PipedOutputStream y notifyAll() para retornar el PipedInputStream. 
 * 
 * 
 */
public abstract class OverHttpInputStreamHandler extends Thread {
    /**
	 * Logger utilizado para el debug de esta clase.
	 * 
	 */
	private static Log log=LogFactory.getLog(OverHttpInputStreamHandler.class);
	private PipedInputStream pis;

    private PipedOutputStream pos;

    private String key;

    private Hashtable attributes=new Hashtable();

    private static int lastKey=0;

    public OverHttpInputStreamHandler() throws IOException {
        super();
        synchronized (OverHttpInputStreamHandler.class) {
            OverHttpInputStreamHandler.lastKey++;
            this.key=OverHttpInputStreamHandler.lastKey+"_OverHttpInputStreamHandler";
        }
    }

    public InputStream getInputStream() {
        return this.pis;
    }

    public void run() {
        try {
            synchronized (this) {
                this.pos=new PipedOutputStream();
                this.pis=new PipedInputStream(this.pos);

                // Desperetamos al thread que estaba esperando que el PipedInputStream estuviera
                // listo
                this.notifyAll();
            }

            this.handleInputStream(this.pis);
        } catch (Exception e) {
            log.error("",e);
        }
    }

    public abstract void handleInputStream(java.io.InputStream is);

    public String getKey() {
        return this.key;
    }

    public java.io.OutputStream getOutputStream() {
        return this.pos;
    }

    public Object getAttribute(String key) {
        return this.attributes.get(key);
    }

    public void setAttribute(String key, Object object) {
        this.attributes.put(key, object);
    }

    public boolean isReceiving() {
        return true;
    }

    public void dispose() {
        try {
            this.pos.close();
        } catch (Exception e) {
            log.error("",e);
        }

        try {
            this.pis.close();
        } catch (Exception e) {
            log.error("",e);
        }
    }
}
