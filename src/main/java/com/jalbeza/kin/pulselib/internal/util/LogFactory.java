package com.jalbeza.kin.pulselib.internal.util;

import com.jalbeza.kin.pulselib.internal.util.loggers.AndroidLogger;
import com.jalbeza.kin.pulselib.internal.util.loggers.StdOutLogger;

/**
 * Picks the logger type from a static flag that PulsePlatformContext sets.
 */
public class LogFactory
{
    // Are we running in Android or in Java based environment ?
    private static boolean useAndroid = true;

    // when we are instructed to use Java version.
    static void setUseAndroid(boolean useAndroid)
    {
        LogFactory.useAndroid = useAndroid;
    }

    /**
     * Loggers already created keep their type; changing the flag only affects later calls.
     */
    public static PulseLogger getLogger(String prefix)
    {
        final PulseLogger logger;
        if (useAndroid)
        {
            logger = new AndroidLogger(prefix);
        }
        else
        {
            logger = new StdOutLogger(prefix);
        }

        return logger;
    }

}
