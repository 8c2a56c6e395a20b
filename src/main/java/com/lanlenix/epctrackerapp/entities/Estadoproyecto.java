/*
 * Holds a project status code as a single byte, mapped from JSON by Jackson.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A project status.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Estadoproyecto implements Serializable {

    // A byte holds only -128 to 127, and this one defaults to 0.
    private byte codEstado;

    public Estadoproyecto() {
    }

    public byte getCodEstado() {
        return this.codEstado;
    }

    public void setCodEstado(byte codEstado) {
        this.codEstado = codEstado;
    }
}
