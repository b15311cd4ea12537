/*
 * Declares the custom permission name for this package's cloud-to-device messages.
 */
package com.valvirio.android_googleplay.deadmanscrossjp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valvirio.android_googleplay.deadmanscrossjp.permission.C2D_MESSAGE";
    }
}
