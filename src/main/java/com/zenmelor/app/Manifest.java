/*
 * Declares one permission string constant inside a nested class.
 */
package com.zenmelor.app;

@SuppressWarnings("NewApi")
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
