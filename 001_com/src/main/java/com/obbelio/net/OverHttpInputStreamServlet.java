package com.obbelio.net;

import com.obbelio.util.Tools;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Esta clase sirve para recibir inputs via HTTP e imprimirlos por un PipedOutputStream.
 * Este PipedOutputStream es necesario para leer el input stream posteriormente.
 */
public class OverHttpInputStreamServlet extends HttpServlet {
    /**
	 * Logger utilizado para el debug de esta clase.
	 * 
	 */
	private static Log log=LogFactory.getLog(OverHttpInputStreamServlet.class);

	private static int bufferLength=10240;

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
            // Si no hay handler inicializamos uno, si ya hay simplemente forwardeamos los bytes
            // que estamos recibiendo al handler existente
            if (request.getHeader("OverHttpOutputStreamHandler")==null) {
                this.initializeHandler(request, response);
            } else {
                this.forwardBytesToHandler(request, response);
            }
        } catch (Throwable t) {
        	OverHttpInputStreamServlet.log.error("",t);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    protected void forwardBytesToHandler(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
        	OverHttpInputStreamHandler handler=this.getHandler(request);

            // Obtenemos la longitud del contenido
            int length=request.getContentLength();

            int b=0;
            int n=0;
            int c=0;
            int offset=0;
            byte[] buf=new byte[bufferLength];
            OutputStream os=handler.getOutputStream();

            // Obtenemos el input stream de los datos recibidos
            InputStream is=request.getInputStream();

            // Mientras no hayamos terminado de leer todos los bytes que el cliente nos manda
            while (offset<length) {
                // Procuramos obtener el minimo entre la longitud total y el tamaño del buffer
                n=is.read(buf, 0, Math.min(length-offset, buf.length));
                if (n==-1) {
                    throw new IOException(
                            "InputStream unavailable before expected stream length");
                }
                os.write(buf, 0, n);
                offset+=n;
                c+=n;

                if (c>=buf.length) {
                    Thread.yield();
                    c=0;
                }
            }

            if (offset<length) {
                throw new IOException("Bytes missing reading:"+offset+"<"+length);
            }

            // Regresamos la llave unica del OverHttpInputStreamHandler
            response.setContentType("application/binary");
            response.getWriter().println(handler.getKey());
            response.getWriter().flush();

            os=null;
        } finally {
            request.getInputStream().close();
        }
    }

    protected OverHttpInputStreamHandler getHandler(HttpServletRequest request) {
        // Obtenemos la session
        HttpSession session=request.getSession();

        // Obtenemos el handler
        String handlerKey=request.getHeader("OverHttpOutputStreamHandler");
        return (OverHttpInputStreamHandler) session
                .getAttribute(handlerKey);
    }

    protected void initializeHandler(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String handlerClassName=request.getParameter("class");
        try {
            // Dependiendo del nombre de la clase del handler del parametro "class"
            // cargamos la clase sin inicializarla y solo la instanciamos si es un handler
            Class clazz=Class.forName(handlerClassName, false,
                    OverHttpInputStreamServlet.class.getClassLoader());
            if (!OverHttpInputStreamHandler.class.isAssignableFrom(clazz)) {
                throw new ClassCastException(handlerClassName);
            }
            OverHttpInputStreamHandler handler=(OverHttpInputStreamHandler) clazz.newInstance();

            // Agregamos el handler al contexto
            this.addHandler(handler);

            // Sacamos de las variables de contexto el directorio temporal y se lo metemos
            // al handler
            handler.setAttribute("tempDir",this.getServletContext()
                    .getAttribute("javax.servlet.context.tempdir"));

            // Ponemos el handler en la session para que quede en cola y
            // sea posible forward desde otro canal el inputstream y quede dentro
            // de este handler previamente construido
            HttpSession session=request.getSession();
            session.setAttribute(handler.getKey(), handler);

            // Arrancamos el thread y esperamos a que nos despierten cuando el handler
            // este listo para recibir nuestros bytes
            synchronized (handler) {
                // Arrancamos al handler
                handler.start();

                // Esperamos a que el handler nos despierte
                handler.wait();
            }

            // Regresamos la llave unica del OverHttpInputStreamHandler
            // y el tamaño del buffer
            response.setContentType("application/binary");

            DataOutputStream dos=new DataOutputStream(response.getOutputStream());
            dos.writeUTF(handler.getKey()+";"+OverHttpInputStreamServlet.bufferLength);
            dos.close();

            // Validamos si hay algun handler de los viejos que ya no esté ocupado
            this.verifyHandlers();
        } catch (Exception e) {
        	OverHttpInputStreamServlet.log.error("",e);
            throw new RemoteException("Cannot find handler class", e);
        }
    }

    protected void addHandler(OverHttpInputStreamHandler handler) {
        Vector handlers=(Vector) this.getServletContext().getAttribute("handlers");

        synchronized (handlers) {
            handlers.addElement(handler);
        }
    }

    protected void verifyHandlers() {
        Vector handlers=(Vector) this.getServletContext().getAttribute("handlers");

        synchronized (handlers) {
            Vector vector=new Vector();
            OverHttpInputStreamHandler handler;

            for (int i=0; i<handlers.size(); i++) {
                handler=(OverHttpInputStreamHandler) handlers.elementAt(i);

                // Si el handler esta recibiendo archivos lo regresamos
                // de lo contrario mandamos a disponer los recursos que el handler haya usado
                if (handler.isReceiving()) {
                    vector.addElement(handler);
                } else {
                    handler.dispose();
                }
            }

            // Si ya pasaron algunos handlers entonces actualizamos el vector
            if (handlers.size()!=vector.size()) {
                this.getServletContext().setAttribute("handlers", vector);
            }
        }
    }

    /**
     * Inicializa el servlet.
     * 
     * @exception ServletException
     *                      cualquier excepción de entrada y salida levantada en esta clase
     */
    public void init() throws ServletException {
        // Crear un Vector para controlar todas las instancias de los OverHttpInputStreamHandler
        // que haya en este contexto
        this.getServletContext().setAttribute("handlers", new Vector());

        // Sacamos el param del tamaño del buffer
        if (Tools.getString("publish.buffer.length")!=null) {
            OverHttpInputStreamServlet.bufferLength=Tools.getInt("publish.buffer.length");
        }
    }
}
