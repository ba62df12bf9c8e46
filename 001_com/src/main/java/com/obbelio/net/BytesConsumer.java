package com.obbelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Clase que consume bytes guardandolos en su inputstream para ser leídos despues.
 * 
 *
 */
public class BytesConsumer extends Thread {
    /**
	 * Logger utilizado para el debug de esta clase.
	 * 
	 */
	private static Log log=LogFactory.getLog(BytesConsumer.class);

	PipedInputStream pis;

    PipedOutputStream pos=new PipedOutputStream();

    InputStream is;

    URLConnection conn;

    private BytesConsumer() throws IOException {
        super("BytesConsumer");
        pis=new PipedInputStream(pos);
    }

    public BytesConsumer(InputStream is) throws IOException {
        this();
        if (is==null) {
            throw new NullPointerException("Input stream cant be null.");
        }

        this.is=is;
    }

    public BytesConsumer(URLConnection conn) throws IOException {
        this();
        if (conn==null) {
            throw new NullPointerException("URLConnection cannot be null.");
        }

        this.conn=conn;
    }

    public InputStream getInputStream() {
        return this.pis;
    }
    
    /**
	 * Borra los resources asignados.
	 */
	public void reset(){
    	this.pis=null;
    	this.pos=null;
    	this.conn=null;
    	this.is=null;
    }

    public void run() {
        try {
            byte[] buffer=new byte[1024];
            int bytes_read=0;
            long last_time=System.currentTimeMillis();
            boolean completed=false;

            try {
                if (this.is==null) {
                    is=conn.getInputStream();
                }

                while (is.available()<1) {
                    // Si ya pasó más de un minuto para llenar el buffer
                    // aventamos una exception
                    if ((System.currentTimeMillis()-last_time)>60000) {
                        throw new IOException("time.out");
                    }
                    try {
                        // Hay ves que es mejor simplemente esperar un poco
                        // a que otros procesos (o threads) hagan algo
                        sleep(200);
                    } catch (InterruptedException ie) {
                    }
                }

                while ((bytes_read=is.read(buffer))!=-1) {
                    if (bytes_read!=0) {
                        this.pos.write(buffer, 0, bytes_read);

                        // Medimos el tiempo
                        last_time=System.currentTimeMillis();
                    } else {
                        // Aunque el InpuStream no tiene nada, puede ser que nuestro buffer
                        // siga lleno y si ya pasó un minuto aventamos la exception
                        if ((System.currentTimeMillis()-last_time)>60000) {
                            throw new IOException("time.out");
                        }
                    }

                    try {
                        // Hay ves que es mejor simplemente esperar un poco
                        // a que otros procesos (o threads) hagan algo
                        sleep(200);
                    } catch (InterruptedException ie) {
                    }
                }
                completed=true;
            } finally {
                if (!completed && pis!=null) {
                    pis.close();
                }

                if (is!=null) {
                    is.close();
                }

                if (pos!=null) {
                    pos.close();
                }
            }
        } catch (IOException ioe) {
        	BytesConsumer.log.error("",ioe);
        }
    }
}
