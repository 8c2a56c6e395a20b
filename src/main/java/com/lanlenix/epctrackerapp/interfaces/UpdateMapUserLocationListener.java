package com.lanlenix.epctrackerapp.interfaces;

import com.lanlenix.epctrackerapp.utils.Ubicacion;

/**
 * Receives every new position that Ubicacion gets, so the map can move the user's marker.
 */
public interface UpdateMapUserLocationListener {
    void update(Ubicacion ubicacion);
}
