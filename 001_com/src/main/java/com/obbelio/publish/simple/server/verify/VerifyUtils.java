/*
 * Runs the verification checks listed in the verify bundle and collects their messages.
 * verifyErrors and verifyWarnings read comma-separated class names from the errors and warnings
 * keys. verify() creates each class through its no-argument constructor and injects the workspace,
 * map wrapper and locale. It keeps every non-null result in list order.
 */
package com.obbelio.publish.simple.server.verify;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyUtils
{
    private static final Log log = LogFactory.getLog(VerifyUtils.class);

    //Verify configuration
    private static final ResourceBundle verifyConfig = ResourceBundle.getBundle("com.obbelio.publish.simple.server.verify.verify");


    public static List verifyErrors(Workspace workspace, MapWrapper mapWrapper, Locale locale) throws Exception
    {
        return verify(workspace, mapWrapper, locale, verifyConfig.getString("errors").split("[,]"));
    }


    public static List verifyWarnings(Workspace workspace, MapWrapper mapWrapper, Locale locale) throws Exception
    {
        return verify(workspace, mapWrapper, locale, verifyConfig.getString("warnings").split("[,]"));
    }


    private static List verify(Workspace workspace, MapWrapper mapWrapper, Locale locale, String[] classes) throws Exception
    {
        List messages = new ArrayList();

        for (String clazz : classes)
        {
            // Blank entries, such as the empty one between the two commas in "a.B,,c.D", are
            // skipped.
            if (clazz != null & clazz.trim().length()>0)
            {
                log.debug("loading verify class :" + clazz);

                // A class that cannot be loaded, built or cast to ServerVerify throws an
                // exception, and the remaining checks do not run.
                Class class_ = VerifyUtils.class.getClassLoader().loadClass(clazz);
                Constructor constructor = class_.getConstructor();
                ServerVerify verify = (ServerVerify)constructor.newInstance();

                verify.setWorkspace(workspace);
                verify.setMapWrapper(mapWrapper);
                verify.setLocale(locale);

                // Checks run one after another, so a rendering check blocks here for up to its own
                // time limit.
                String message = verify.verify();

                if (message != null)
                {
                    log.debug("verify applicable, message: " + message);
                    messages.add(message);
                }
            }
        }

        return messages;
   }
}
