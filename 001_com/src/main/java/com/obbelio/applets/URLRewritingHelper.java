/*
 * Adds a servlet session id to a URL in one of two styles, chosen by the server name. When the
 * name contains "jrun" in any case, the id goes in as a jsessionid query parameter. Otherwise it
 * goes in as a ";jsessionid=" path parameter placed before the query string. The String and URL
 * overloads follow the same rules and share the session and param fields.
 */
package com.obbelio.applets;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class URLRewritingHelper {
    public String session = null;
    public String param = null;
    
    public URLRewritingHelper() { }
    
    public URLRewritingHelper(String session, String param) { 
        this.session = session;
        this.param = param;
    }
    
    public String rewrite(String url, Applet applet) {
        // Applet parameters overwrite both fields, so a later call with a null applet reuses the
        // values read here.
        if(applet != null) {
            session = applet.getParameter("session");
            param = applet.getParameter("server");
        } 
        if(param != null) param = param.trim();
        // With session S, "a/b?x=1" becomes "a/b?x=1&jsessionid=S" and "a/b" becomes
        // "a/b?jsessionid=S". With a null session only the "?" or "&" is appended.
        if(param != null && param.toLowerCase().indexOf("jrun") != -1) {
            url += (url.toString().indexOf("?") == -1? "?" : "&") + 
                   (session == null? "" : "jsessionid=" + session);
        } else { // session id appended to the path, before the query string
            // Only the text before the first '?' and the token after it are kept. So "a/b?x=1"
            // becomes "a/b;jsessionid=S?x=1", and anything after a second '?' is dropped.
            StringTokenizer st = new StringTokenizer(url,"?");
            String tab[] = new String[2];
            for(int i = 0; i < 2 && st.hasMoreTokens(); i++) {
                tab[i] = st.nextToken();
            }
            url =  tab[0] + (session == null? "" : ";jsessionid=" + session) + 
                   (tab[1] != null?"?" + tab[1] : "");
        }
        return url;
    }
    
    public URL rewrite(URL url, Applet applet) throws MalformedURLException {
        if(applet != null) {
            session = applet.getParameter("session");
            param = applet.getParameter("server");
        }
        if(param != null) param = param.trim();
        String s = url.toString();
        if(param != null && param.toLowerCase().indexOf("jrun") != -1) {
            // The URL is rebuilt from the new string, and the URL constructor throws
            // MalformedURLException if that string is not a valid URL.
            url= new URL(s + (url.toString().indexOf("?") == -1? "?" : "&") + 
                   (session == null? "" : "jsessionid=" + session));
        } else { // session id appended to the path, before the query string
            StringTokenizer st = new StringTokenizer(s,"?");
            String tab[] = new String[2];
            for(int i = 0; i < 2 && st.hasMoreTokens(); i++) {
                tab[i] = st.nextToken();
            }
            url =  new URL(tab[0] + (session == null? "" : ";jsessionid=" + session) + 
                   (tab[1] != null?"?" + tab[1] : ""));
        }
        return url;
    }   
}
