package com.jalbeza.kin.pulselib.internal.util;

/**
 * A class to allow toggling between Android and Java library flavours
 *
 *
 */
public enum PulsePlatform
{
    /**
     * Passed to PulsePlatformContext to choose logger and client setup.
     */
    PULSE_PLATFORM_ANDROID, PULSE_PLATFORM_JAVA;
}
