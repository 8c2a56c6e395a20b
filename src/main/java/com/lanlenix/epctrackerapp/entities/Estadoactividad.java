/*
 * Holds one translated row of an activity status, so several rows can share codEstado while
 * differing in lenguaje, nombre and color. Jackson maps it from JSON through the setters, skipping
 * unknown properties.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * An activity status in one language.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Estadoactividad implements Serializable {

    private Integer id;
    // The status code shared by every language. id identifies this row.
    private int codEstado;
    private String nombre;
    // Kept as a plain String, with no format check here.
    private String color;
    // Language code, such as "es" or "en".
    private String lenguaje;
    private Date fechaActualizacion;
    // Boxed, so null is possible besides true and false, and unboxing null throws.
    private Boolean borrado;

    public Estadoactividad() {
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    // Returns a primitive int. When the JSON had no codEstado this is 0, which cannot be told
    // apart from a real status 0.
    public int getCodEstado() {
        return this.codEstado;
    }

    public void setCodEstado(int codEstado) {
        this.codEstado = codEstado;
    }

    public String getNombre() {
        return this.nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getColor() {
        return this.color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLenguaje() {
        return this.lenguaje;
    }

    public void setLenguaje(String lenguaje) {
        this.lenguaje = lenguaje;
    }

    public Date getFechaActualizacion() {
        return this.fechaActualizacion;
    }

    public void setFechaActualizacion(Date fechaActualizacion) {
        this.fechaActualizacion = fechaActualizacion;
    }

    public Boolean getBorrado() {
        return this.borrado;
    }

    public void setBorrado(Boolean borrado) {
        this.borrado = borrado;
    }
}
