/*
 * Holds the app-specific C2D_MESSAGE permission name as a compile-time constant.
 */
package com.galrotix.PLTMobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galrotix.PLTMobile.permission.C2D_MESSAGE";
    }
}
