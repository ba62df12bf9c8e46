/*
 * Runs maintenance tasks on one low-priority background thread. The constructor reads a
 * comma-separated list of class names. It creates each class with its no-argument constructor and
 * gives it an interval read from the property named after that class. run() waits once, then calls
 * verify() at a fixed period, and verify() runs each task whose own interval has passed. The
 * elements and lastTimeCalls arrays are parallel, with one slot for each task that loaded.
 */
package com.obbelio.map.server;

import com.obbelio.util.Tools;

import java.lang.reflect.Constructor;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PeriodicThreadManager extends Thread {
    private static final Log log = LogFactory.getLog(PeriodicThreadManager.class);
    private PeriodicElement[] elements = null;
    private long[] lastTimeCalls = null;
    private long verifyTimeInterval = -1; // in milliseconds
    private long startWaitTime = -1; // in milliseconds
    private boolean bStop = false;

    public PeriodicThreadManager() {
        super();
        try {
            // All three keys are read before any task is built, so a missing or non-numeric timing
            // value leaves elements null and run() returns at once.
            String listString = Tools.getString("thread.maintenance.classes");
            verifyTimeInterval = Long.parseLong(Tools.getString("thread.maintenance.verify.time.interval").trim());
            startWaitTime = Long.parseLong(Tools.getString("thread.maintenance.verify.time.first.start").trim());
            if (listString != null)
                listString = listString.trim();
            if ((listString != null) && (!listString.equals(""))) {
                Vector vector = new Vector();
                StringTokenizer st = new StringTokenizer(listString, ",");
                while (st.hasMoreTokens()) {
                    try {
                        String className = st.nextToken();
                        log.info("PeriodicElement: " + className);
                        Class clazz = Class.forName(className);
                        Constructor init = clazz.getConstructor(null);
                        PeriodicElement element = (PeriodicElement) init.newInstance(null);
                        // The interval property is keyed by the fully qualified class name and
                        // must parse as an int; a failure here, like a class that cannot be
                        // loaded, skips only this task.
                        long interval = Integer.parseInt(Tools.getString(className));
                        element.setInterval(interval);
                        vector.addElement(element);
                    } catch (Exception e) {
                        log.error("Error parsing thread.maintenance.classes", e);
                    }
                }
                elements = new PeriodicElement[vector.size()];
                vector.copyInto(elements);
                //create and init the call time
                lastTimeCalls = new long[elements.length];
                // Zero means never run, so on the first verify() pass the elapsed time equals the
                // current epoch milliseconds and a task fires unless its interval is larger than
                // that.
                for (int i = 0; i < lastTimeCalls.length; i++) {
                    lastTimeCalls[i] = 0;
                }
                log.info("Number of elements: " + elements.length);
            }
        } catch (Exception e) {
            log.error("Periodic thread manager cannot start, keys not found : thread.maintenance.classes, thread.maintenance.verify.time.interval, thread.maintenance.verify.time.first.start");
            log.error("", e);
        }
    }

    public void run() {
        log.info("verifyTimeInterval: " + verifyTimeInterval + " startWaitTime: " + startWaitTime);
        if (elements == null) {
            log.info("PeriodicElement list is null.");
            return;
        }
        if ((verifyTimeInterval != -1) && (startWaitTime != -1)) {
            // Priority 3 is below Thread.NORM_PRIORITY (5), so this thread yields to
            // normal-priority threads.
            setPriority(3);
            try {
                sleep(startWaitTime);
            } catch (Exception e) {
                log.error("Error during Thread.sleep", e);
            }
            log.info("About to enter running loop.");
            // Throwable is caught and the sleep sits in finally, so a failing task neither ends
            // the thread nor makes it loop without pausing.
            while (!bStop) {
                try {
                    verify();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        sleep(verifyTimeInterval);
                    } catch (Exception e) {
                        log.error("Error with Thread.sleep(verifyTimeInterval)", e);
                    }
                }
            }
        }
    }

    private void verify() {
        for (int i = 0; i < elements.length; i++) {
            // Example with interval 60000: last run at 1,000,000 and now 1,050,000 gives 50,000,
            // so the task waits; at 1,061,000 it runs, and the stamp is taken before execute() so
            // the task's run time is not added to the gap.
            if ((System.currentTimeMillis() - lastTimeCalls[i]) > elements[i].getInterval()) {
                lastTimeCalls[i] = System.currentTimeMillis();
                elements[i].execute();
            }
        }
    }
}
