/*
 * Logging contract with four severity levels, each taking one text message.
 */
package com.jalbeza.kin.pulselib.internal.util;

public interface PulseLogger
{
    public void error(String msg);

    public void info(String msg);

    public void debug(String msg);

    public void verbose(String msg);
}
