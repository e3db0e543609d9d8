/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.syreria.app.photo_gate;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.syreria.app.photo_gate.permission.C2D_MESSAGE";
    }
}
