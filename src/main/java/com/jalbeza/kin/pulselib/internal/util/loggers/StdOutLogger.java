/*
 * Writes log lines to standard output, each as level, tag and message, for example "ERROR: X: msg"
 * for tag X.
 */
package com.jalbeza.kin.pulselib.internal.util.loggers;

import com.jalbeza.kin.pulselib.internal.util.PulseLogger;

public class StdOutLogger implements PulseLogger
{
    private String tag;

    public StdOutLogger(String tag)
    {
        this.tag = tag;
    }

    /**
     * Replaces the tag used by every later line from this logger.
     */
    public void setPrefix(String prefix)
    {
        tag = prefix;
    }

    public void error(String msg)
    {
        System.out.println("ERROR: " + tag + ": " + msg);
    }

    public void info(String msg)
    {
        System.out.println("INFO: " + tag + ": " + msg);
    }

    public void debug(String msg)
    {
        System.out.println("DEBUG: " + tag + ": " + msg);
    }

    public void verbose(String msg)
    {
        System.out.println("VERBOSE: " + tag + ": " + msg);
    }

}
