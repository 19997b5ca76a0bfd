/*
 * Holds the custom permission names as string constants for use in code.
 */
package com.welvovo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.welvovo.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.welvovo.permission.MAPS_RECEIVE";
    }
}
