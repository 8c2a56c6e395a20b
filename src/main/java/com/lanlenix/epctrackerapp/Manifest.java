/*
 * Exposes the application's maps-receive permission name as a string constant.
 */
package com.lanlenix.epctrackerapp;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE =
                "com.lanlenix.epctrackerapp.permission.MAPS_RECEIVE";
    }
}
