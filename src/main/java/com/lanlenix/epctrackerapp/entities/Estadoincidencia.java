/*
 * Holds an incident status as a row id plus a status code, mapped from JSON by Jackson.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An incident status.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Estadoincidencia implements Serializable {

    private Integer id;
    // Primitive int that defaults to 0 when absent, while id is a boxed Integer that stays null.
    private int codEstado;

    public Estadoincidencia() {
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getCodEstado() {
        return this.codEstado;
    }

    public void setCodEstado(int codEstado) {
        this.codEstado = codEstado;
    }
}
