/*
 * Backs a dynamic Workspace proxy by routing each call to one of two lazily created parts. A
 * WorkspaceDBAspect holds key, path and properties, and a WorkspaceWORAspect is filled by parsing
 * the first wor file in that path. clone and setKey are handled directly, and getTimeStamp returns
 * the current time while no WOR part exists. Other methods go to the DB part if its interface
 * declares them, else to the WOR part. Each created part is bound to the proxy so it can reach the
 * whole workspace.
 */
package com.obbelio.map.om;

import com.obbelio.map.parser.wor.WORParser;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class WorkspaceInvocationHandler implements InvocationHandler {

    /**
     * Both are null until first needed; the WOR part is never created without the DB part, since
     * it reads that part's path.
     */
    WorkspaceDBAspect workspaceDBAspect;
    WorkspaceWORAspect workspaceWORAspect;

    public Object invoke(Object proxy, Method method, Object args[])
            throws Throwable {

        // Both aspects (where created) and the context are copied and the aspects are rebound to the new proxy, so
        // the clone shares no state with the original.
        if ("clone".equals(method.getName())) {
            WorkspaceInvocationHandler handler = new WorkspaceInvocationHandler();

            handler.workspaceDBAspect = workspaceDBAspect == null ? null : (WorkspaceDBAspect) workspaceDBAspect
                    .clone();
            handler.workspaceWORAspect = workspaceWORAspect == null ? null : (WorkspaceWORAspect) workspaceWORAspect
                    .clone();

            Workspace wspClone = (Workspace) Proxy.newProxyInstance(Workspace.class
                    .getClassLoader(), new Class[]{Workspace.class}, handler);

            // getContext and setContext pass through the handlers, so the copied context lands in
            // the clone's DB part.
            Context context = (Context) ((Workspace) proxy).getContext().clone();
            wspClone.setContext(context);

            if (handler.workspaceDBAspect != null)
                handler.workspaceDBAspect.setWorkspace(wspClone);
            if (handler.workspaceWORAspect != null)
                handler.workspaceWORAspect.setWorkspace(wspClone);

            return wspClone;
        }

        if ("setKey".equals(method.getName())) {
            if (workspaceDBAspect == null)
                workspaceDBAspect = new WorkspaceDBAspectImpl();

            // Only the DB part learns the key; a WOR part that already exists keeps what it
            // parsed.
            workspaceDBAspect.setKey((String) args[0]);
            workspaceDBAspect.setWorkspace((Workspace) proxy);

            return null;
        }

        // Lets a time stamp be read without triggering a wor parse.
        if ("getTimeStamp".equals(method.getName()) && workspaceWORAspect==null) 
            return new Long(System.currentTimeMillis());
        

        Method m = null;

        try {
            // getMethod throws when the interface lacks the method, leaving m null so routing
            // moves on. The DB part is tried first, so a method both interfaces declare goes to
            // it.
            m = WorkspaceDBAspect.class.getMethod(method.getName(), method
                    .getParameterTypes());
        } catch (Exception e1) {
        }

        if (m != null) {
            if (workspaceDBAspect == null) {
                workspaceDBAspect = new WorkspaceDBAspectImpl();
                workspaceDBAspect.setWorkspace((Workspace) proxy);
            }

            try {
                return m.invoke(workspaceDBAspect, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so callers see the exception the aspect itself
                // threw.
                throw e.getCause();
            }
        }

        try {
            m = WorkspaceWORAspect.class.getMethod(method.getName(), method
                    .getParameterTypes());
        } catch (Exception e1) {
        }

        if (m != null) {

            if (workspaceWORAspect == null) {
                workspaceWORAspect = new WorkspaceWORAspectImpl();

                workspaceWORAspect.setWorkspace((Workspace) proxy);

                if (workspaceDBAspect == null) {
                    workspaceDBAspect = new WorkspaceDBAspectImpl();
                    workspaceDBAspect.setWorkspace((Workspace) proxy);
                }

                // The wor file is looked up in the DB part's directory; with no path the WOR part
                // is used unparsed.
                String path = workspaceDBAspect.getPath();

                if (path != null) {
                    File dir = new File(path);

                    File[] worFiles = WorkspaceUtils.getWorFiles(dir);

                    // The new WOR part stays in place, so later calls skip the parse and reach it
                    // unparsed.
                    if (worFiles == null || worFiles.length == 0)
                        return null;

                    // The parser is given the proxy, and the workspace it returns gets the file's
                    // modification time as its time stamp.
                    WORParser parser = new WORParser(new ServerContext(dir),
                            (Workspace) proxy);

                    parser.parse(worFiles[0]);

                    Workspace workspace = parser.getWorkspace();

                    workspace.setTimeStamp(worFiles[0].lastModified());
                }
            }

            try {
                return m.invoke(workspaceWORAspect, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        // Reached only for methods that neither aspect interface declares.
        throw new Exception("Should not reach this line!");

    }

}
