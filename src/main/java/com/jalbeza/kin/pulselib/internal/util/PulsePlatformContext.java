package com.jalbeza.kin.pulselib.internal.util;

import com.jalbeza.kin.pulselib.internal.adapters.PulseMqttClientFactory;

public class PulsePlatformContext
{
    /**
     * Set the java or Android platform that this library flavour is running in. For Java we don't need the
     * context object.
     */
    public static void setPlatformContext(PulsePlatform platform, Object context)
    {
        switch (platform)
        {
            case PULSE_PLATFORM_ANDROID:
                LogFactory.setUseAndroid(true);
                // On Android the context is handed to the MQTT client factory; on Java it is
                // ignored.
                PulseMqttClientFactory.setAndroidContext(context);
                break;
            case PULSE_PLATFORM_JAVA:
                LogFactory.setUseAndroid(false);
                break;
            // Only reached if a new enum value is added without a case here.
            default:
                throw new IllegalArgumentException("Unsupported platform " + platform.name());
        }
    }
}
