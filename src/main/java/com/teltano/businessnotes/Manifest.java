/*
 * Holds the app's C2D_MESSAGE permission name as a string constant that code can reference.
 */
package com.teltano.businessnotes;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.teltano.businessnotes.permission.C2D_MESSAGE";
    }
}
