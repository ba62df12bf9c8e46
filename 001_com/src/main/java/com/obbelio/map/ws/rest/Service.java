/*
 * Abstract servlet base that finds the Method subclasses in the concrete servlet's package when it
 * is built and registers each one under its class name with a lowercase first letter. Each GET or
 * POST parses the parameters, picks a Method by "m" and may restore a State from JSON or from the
 * session by token. For a restored state, calls are serialized on a per-token list in the session,
 * so an older getImage call is dropped once a newer refreshId has been recorded. The request is
 * wrapped to supply an acquired mapInstanceKey, and the state is written back to the session
 * afterwards. Every error is reported through ErrorManager.
 */
package com.obbelio.map.ws.rest;

import com.obbelio.map.ws.entity.EntityFactory;
import com.obbelio.map.ws.entity.State;
import com.obbelio.map.ws.entity.StateUtils;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.io.JsonSerializer;
import com.obbelio.map.ws.io.NativeSerializer;
import com.obbelio.map.ws.io.XmlSerializer;
import com.obbelio.map.ws.rest.exceptions.ErrorManager;
import com.obbelio.map.ws.rest.exceptions.RestException;
import com.obbelio.requestHelpers.MissingParameterException;
import com.obbelio.requestHelpers.RequestParser;
import com.obbelio.requestHelpers.Required;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Service extends HttpServlet {

    private static final Log log = LogFactory.getLog(Service.class);

    private static final int MAX_DELAY = 2 * 60 * 1000;
    private static final String ERR_UNKNOWN = "Unknown method: %s";
    private static final String CLASS_SUFFIX = ".class";
    private static final String PACKAGE_FORMAT = "%s.%s";
    private static final String FORMAT_JSON = "json";
    private static final String FORMAT_XML = "xml";

    /**
     * Filled only by the constructor and read afterwards; class GetImage is stored under
     * "getImage".
     */
    private Map<String, Method> methods = new HashMap<String, Method>();

    /**
     * Checked errors from discovery make construction fail, while a class that fails to load is
     * only printed and skipped. Registration with InfoManager comes last, so getMethods is already
     * filled when the service is registered.
     */
    protected Service() {
        try {
            addMethods();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        InfoManager.get().addService(this);
    }

    public String getName() {
        return getServletName();
    }

    public Collection<Method> getMethods() {
        // Read-only view that reflects the live map.
        return Collections.unmodifiableCollection(methods.values());
    }

    /**
     * Exceptions are turned into ErrorManager output instead of reaching the container. The
     * finally block flushes the response even on the early return that drops an outdated getImage
     * call.
     */
    private void doProcess(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            execute(req, resp);
        } catch (MissingParameterException mpe) {
            log.error("", mpe);
            ErrorManager.get().print(resp, mpe);
            return;
        } catch (RestException re) {
            log.error("", re);
            ErrorManager.get().print(resp, re);
            return;
        } catch (Exception e) {
            log.error("", e);
            ErrorManager.get().print(resp, e);
            return;
        } finally {
            resp.flushBuffer();
        }
    }
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doProcess(req, resp);
    }
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doProcess(req, resp);
    }

    void execute(final HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        // "m" is marked @Required, and doProcess has its own catch branch for
        // MissingParameterException.
        IParams params = RequestParser.parse(request, IParams.class);

        response.setCharacterEncoding("UTF-8");
        response.setHeader("CACHE-CONTROL", "NO-CACHE");

        // An unregistered name, for example m=foo, fails with "Unknown method: foo", which
        // doProcess reports through its generic branch.
        Method method = methods.get(params.m());
        if (method == null) {
            throw new RuntimeException(String.format(ERR_UNKNOWN, params.m()));
        }

        String stateString = params.state();
        String token = params.token();
        String mapInstanceKey = null;
        State state = null;

        try {

            HttpServletRequest requestProxy = request;

            log.debug("stateString=" + stateString);
            log.debug("token=" + token);
            log.debug("m=" + params.m());
            log.debug("sessionid=" + request.getSession().getId());

            // State handling only runs when the client did not send mapInstanceKey itself;
            // otherwise the call goes straight to the plain execution below with the original
            // request.
            if (StringUtils.isBlank(params.mapInstanceKey())) {
                /*
                 * Retrieve the state from the serialized value
                 * If it is not the case retrieve the state from the session
                 * using token.
                 */
                if (!StringUtils.isBlank(stateString)) {

                    // A serialized state takes precedence over a token. Because the finally block
                    // stores it under its own token, later calls can send only the token.
                    state = EntityFactory.createState(JSONObject.fromObject(stateString));

                } else if (!StringUtils.isBlank(token)) {

                    state = (State) request.getSession().getAttribute(token);
                }

                // With no state found, the request falls through to the plain execution below.
                if (state != null) {

                    // The session lock keeps two concurrent first requests from each creating
                    // their own call list for the same token.
                    synchronized (request.getSession()) {
                        if (request.getSession().getAttribute(state.getToken() + "_sync") == null) {
                            request.getSession().setAttribute(state.getToken() + "_sync",
                                    Collections.synchronizedList(new ArrayList<Object[]>()));
                        }
                    }

                    List callSeq = (List) request.getSession().getAttribute(state.getToken() + "_sync");

                    // Only getImage calls that carry a refreshId are recorded in the shared list.
                    if (params.m().equals("getImage") && params.refreshId() != null) {
                        callSeq.add(new Object[] { params.m(), params.refreshId() });
                    }

                    // we lock the call sequence and we check if a more recent 
                    // getImage call was registered. If it is the case, we don't execute
                    // this call and we output nothing.
                    synchronized (callSeq) {

                        // If getImage calls 3 and 5 are recorded and the thread holding 3 gets the
                        // lock after that, it sees 5 > 3 and returns with no output. A call's own
                        // entry is equal, not greater, so it never drops itself. Returning here
                        // happens before the inner try, so the state is not written back. The lock
                        // is held through execution, which serializes all calls for one token.
                        Iterator iter = callSeq.iterator();
                        Object[] seq;
                        while (iter.hasNext()) {

                            seq = (Object[]) iter.next();

                            if (seq[0].equals("getImage")) {
                                if (params.refreshId() != null && (Double) seq[1] > params.refreshId()) {
                                    log.debug("A more recent getI mage call occurred for the carto session, droping this one...");
                                    return;
                                }
                            }
                        }

                        try {
                            // putState runs no Method here; the finally block still stores the
                            // state in the session, with no key to update or release.
                            if (!params.m().equals("putState")) {
                                
                                // The key acquired here is always given back by
                                // releaseMapInstanceKey in the finally block.
                                mapInstanceKey = StateUtils.getMapInstanceKey(state);
                                // The anonymous handler needs a final copy, because mapInstanceKey
                                // is assigned more than once.
                                final String mIK = mapInstanceKey;
                                // Every call goes to the real request, but
                                // getParameter("mapInstanceKey") returning null is answered with
                                // the acquired key, so the Method reads it as if the client had
                                // sent it.
                                requestProxy = (HttpServletRequest)Proxy.newProxyInstance(RequestParser.class.getClassLoader(), 
                                        new Class[] { HttpServletRequest.class },
                                        new InvocationHandler() {
                                    @Override
                                    public Object invoke(Object proxy, 
                                            java.lang.reflect.Method method, Object[] args)
                                            throws Throwable {
                                        // Methods declared on Object, such as toString or equals,
                                        // are forwarded without the substitution.
                                        if (method.getDeclaringClass() != Object.class) {
                                            Object result = method.invoke(request, args);
                                            if (result == null 
                                                    && "getParameter".equals(method.getName())
                                                    && args.length > 0
                                                    && "mapInstanceKey".equals(args[0])) {
                                                result = mIK;
                                            }
                                            return result;
                                        }
                                        return method.invoke(request, args);
                                    }
                                });

                                method.execute(requestProxy, response, getSerializer(params.output(), request.getLocale()));
                            }
                        } catch (Exception ex) {
                            // The message is kept in the session under token + "_error" before the
                            // exception continues to doProcess.
                            request.getSession().setAttribute(state.getToken() + "_error", ex.getMessage());
                            throw ex;
                        } finally {

                            // Runs on success and failure alike: results are copied back into the
                            // state, and then the key is released.
                            if (mapInstanceKey != null) {
                                StateUtils.updateState(state, mapInstanceKey);
                                StateUtils.releaseMapInstanceKey(state, mapInstanceKey);
                            }

                            log.debug("setting state in session for token : " + state.getToken() + " (m: " + params.m() + ")");
                            // The state is stored even after a failure, so the token keeps
                            // resolving on later calls.
                            request.getSession().setAttribute(state.getToken(), state);
                        }
                    }
                    // Prevents the plain execution below from running the Method a second time.
                    return;
                }
            }
            
            try {
                // Here requestProxy is still the original request, because this path is only
                // reached without a restored state.
                method.execute(requestProxy, response, getSerializer(params.output(), request.getLocale()));
            } catch (Exception e) {

                log.error("Error executing rest service " + params.m(), e);
                throw e;
            }

        } catch (Exception ex) {
            // Logs a second time and rethrows, leaving the error response to doProcess.
            log.error("", ex);
            throw ex;
        }
    }
    
    private void process() {
    }

    /**
     * Null or "json" gives JsonSerializer and "xml" gives XmlSerializer, both case-insensitive;
     * any other value, such as "csv", gives NativeSerializer. The request locale is set on
     * whatever instance get() returns before it is handed to the Method.
     */
    private ISerializer getSerializer(String type, Locale locale) {
        
        ISerializer serializer = null;

        if (type == null || FORMAT_JSON.equalsIgnoreCase(type)) {
            serializer = JsonSerializer.get();
                    
        } else if (FORMAT_XML.equalsIgnoreCase(type)) {
            serializer = XmlSerializer.get();

        } else {
            serializer = NativeSerializer.get();
        }
        
        serializer.setLocale(locale);
        return serializer;
    }

    /**
     * The class file names are listed from the code source location. If that location's URI
     * contains the simple class name, this class's resource directory is used; otherwise the
     * location is joined with the package path. Any exception falls back to the resource
     * directory.
     */
    private void addMethods() throws URISyntaxException {
        String[] classes;

        String packageName = getClass().getPackage().getName();
        log.debug("addMethods() " + this.getClass().getResource(""));

        try {
            if (getClass().getProtectionDomain().getCodeSource().getLocation().toURI().toString().contains(getClass().getSimpleName()))
                classes = new File(URLDecoder.decode(getClass().getResource("").getFile())).list();
            else
                classes = new File(new URI(getClass().getProtectionDomain().getCodeSource().getLocation().toURI().toString() + '/' + packageName.replace('.', '/'))).list();
        } catch (Exception e) {
            classes = new File(URLDecoder.decode(getClass().getResource("").getFile())).list();
        }
        // File.list returns null when the path is not a directory, such as a location inside a
        // jar.
        if (classes == null) {
            classes = listJarClasses(packageName);
        }

        // Entries without ".class" are skipped, and classes that are not Method subclasses, this
        // servlet included, are skipped further down.
        for (String method : classes) {
            if (!method.endsWith(CLASS_SUFFIX)) {
                continue;
            }
            // "GetImage.class" becomes "GetImage".
            method = method.substring(0, method.indexOf(CLASS_SUFFIX));

            if(method.equalsIgnoreCase("searchAtPoint")) {
                int x = 0;
            }

            try {
                Class<?> methodClass = Class.forName(String.format(PACKAGE_FORMAT, packageName, method));
                if (!Method.class.isAssignableFrom(methodClass)) {
                    continue;
                }
                // Needs an accessible no-argument constructor; abstract or otherwise
                // uninstantiable classes are printed and skipped.
                Method instance = (Method) methodClass.newInstance();
                method = lowerFirst(method);
                instance.setName(method);
                // Class names that differ only in the case of their first letter map to one key,
                // and the later one wins.
                methods.put(method, instance);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * With prefix "com/obbelio/map/ws/rest/", the entry ".../rest/GetImage.class" gives
     * "GetImage.class", while ".../rest/sub/X.class" is excluded by the slash check. On error the
     * names gathered so far are returned, possibly none.
     */
    private String[] listJarClasses(String packageName) {
        List<String> names = new ArrayList<String>();
        String prefix = packageName.replace('.', '/') + '/';
        try {
            JarFile jar = new JarFile(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()));
            try {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith(prefix) && name.indexOf('/', prefix.length()) < 0) {
                        names.add(name.substring(prefix.length()));
                    }
                }
            } finally {
                jar.close();
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return names.toArray(new String[names.size()]);
    }

    static String lowerFirst(String str) {
        // Expects a non-empty string; "GetImage" becomes "getImage".
        return str.substring(0, 1).toLowerCase() + str.substring(1);
    }

    /**
     * Request schema filled by RequestParser: m selects the Method, token or state locates the
     * State, refreshId orders getImage calls, and output picks the serializer. A present
     * mapInstanceKey skips state handling.
     */
    private static interface IParams {

        @Required
        String m();

        String mapInstanceKey();

        /**
         * Compared numerically against recorded getImage calls to find the most recent one.
         */
        Double refreshId();

        String token();

        String state();

        String output();
    }
}
