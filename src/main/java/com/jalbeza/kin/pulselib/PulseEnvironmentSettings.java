package com.jalbeza.kin.pulselib;

public class PulseEnvironmentSettings {

    /**
     * Production is the default, so developmentEnvironment starts false.
     */
    private static boolean USE_PROD_AS_DEFAULT = true; // change this to use development by default
    private static boolean developmentEnvironment = !USE_PROD_AS_DEFAULT;

    // Use this to determine whether to use prod or test stuff at runtime.
    public static boolean isDevelopmentEnvironment() {
        return developmentEnvironment;
    }
    public static void setDevelopmentEnvironment(boolean developmentEnvironment) {
        PulseEnvironmentSettings.developmentEnvironment = developmentEnvironment;
    }

    // To be used to trust all certificates if developing/testing
    public static boolean shouldTrustAllSSL() {
        return isDevelopmentEnvironment();
    }
}
