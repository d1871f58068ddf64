/*
 * Holds the name of the app's custom permission as a string constant.
 */
package com.lorvevio.kinfamily;

@SuppressWarnings("unused")
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorvevio.kinfamily.permission.C2D_MESSAGE";
    }
}
