/*
 * Struts action that exposes the request parameters as a read-only Map view and passes it to
 * CreateChartCommandFactory to get a chart command. The MapJ it builds is stored with an image/gif
 * mime type as request attributes, and the request is then forwarded to the
 * map.graphics.RenderMapJ forward.
 */
package com.obbelio.map.graphics;

import com.zalberio.mapj.MapJ;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChartAction extends Action
{
    private static final Log log= LogFactory.getLog(ChartAction.class);
        

    
    
    /**
     * Builds the chart MapJ from the request parameters and forwards it for rendering.
     */
    public ActionForward execute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request_,
        HttpServletResponse response)
    {
        request_.getSession();
        final HttpServletRequest req = request_;
        // Exposes the request parameters through a Map view (get) for the command factory
        InvocationHandler inhandler = new InvocationHandler(){
            // Only get(key) is answered, with the matching request parameter. Every other Map
            // method returns null.
            public Object invoke(Object proxy, Method method, Object[] args) {
                if("get".equals(method.getName())){
                   return req.getParameter((String)args[0]);
                }
                return null;
            }         
        };
        Map map = (Map)Proxy.newProxyInstance(Map.class.getClassLoader(), 
            new Class[]{Map.class}, inhandler);
        CreateChartCommand cmd = CreateChartCommandFactory.getCommand(map);
        try {
            MapJ mapJ = cmd.createChartMapJ();
            request_.setAttribute("mime.type", "image/gif");
            request_.setAttribute("mapJ", mapJ );
        }
        catch (Exception e){
            // On failure the error is only logged and no attributes are set, yet the forward is
            // still returned.
            log.error(e);
        }   
        // A null mapping returns null instead of a forward.
        if (mapping != null) {
            return mapping.findForward("map.graphics.RenderMapJ");
        }
        return null;

    }
}
