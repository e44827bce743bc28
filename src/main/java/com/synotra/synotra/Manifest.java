package com.synotra.synotra;

/**
 * Holds one permission name string, nested under permission.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.synotra.clearingapptm.permission.C2D_MESSAGE";
    }
}
