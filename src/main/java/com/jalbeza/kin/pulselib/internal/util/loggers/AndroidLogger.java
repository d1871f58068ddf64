package com.jalbeza.kin.pulselib.internal.util.loggers;

import android.util.Log;

import com.jalbeza.kin.pulselib.internal.util.PulseLogger;

/**
 * Logger used when the platform is set to Android; writes to the Android log under one tag.
 */
public class AndroidLogger implements PulseLogger
{
    /**
     * Every message shares this tag; the prefix inside the text tells sources apart, e.g.
     * "AbstractPulse: msg".
     */
    private static final String TAG = "PulseLib";
    private String prefix;

    public AndroidLogger(String prefix)
    {
        this.prefix = prefix;
    }

    public void error(String msg)
    {
        Log.e(TAG, prefix + ": " + msg);
    }

    public void info(String msg)
    {
        Log.i(TAG, prefix + ": " + msg);
    }

    public void debug(String msg)
    {
        Log.d(TAG, prefix + ": " + msg);
    }

    public void verbose(String msg)
    {
        Log.v(TAG, prefix + ": " + msg);
    }
}
