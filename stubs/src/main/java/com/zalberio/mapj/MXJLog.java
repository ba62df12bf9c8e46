/* Stand-in for the mapping engine: the engine's log. */
package com.zalberio.mapj;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MXJLog {

    private static final Log LOG = LogFactory.getLog("com.zalberio.mapj");

    private MXJLog() {
    }

    public static Log getLog() {
        return LOG;
    }
}
