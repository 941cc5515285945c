/*
 * Holds the custom permission name for C2D messaging as a constant.
 */
package com.obritra.apocalypse;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obritra.apocalypse.permission.C2D_MESSAGE";
    }
}
