/*
 * Stores one project location as a JSON-mapped bean whose coordinates are boxed Double values.
 * Jackson builds it through the no-argument constructor and setters, skipping unknown properties
 * and the handler and hibernateLazyInitializer ones.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * A location of a project, with optional coordinates.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Emplazamiento implements Serializable {

    private Integer codEmplazamiento;
    // A second Integer id kept next to codEmplazamiento. Both are boxed and start as null.
    private Integer codEmplazamientoMovil;
    private Proyecto proyecto;
    private String descEmplazamiento;
    // Null when no position is known, so unboxing to double without a check throws
    // NullPointerException. Latitude and longitude are separate fields, and one can be set without
    // the other.
    private Double coordLatitud;
    private Double coordLongitud;
    // A mutable Date returned by reference from its getter, so changing the returned object
    // changes this location.
    private Date fechaActualizacion;
    private Boolean borrado;

    public Emplazamiento() {
    }

    public Integer getCodEmplazamiento() {
        return this.codEmplazamiento;
    }

    public void setCodEmplazamiento(Integer codEmplazamiento) {
        this.codEmplazamiento = codEmplazamiento;
    }

    public Integer getCodEmplazamientoMovil() {
        return this.codEmplazamientoMovil;
    }

    public void setCodEmplazamientoMovil(Integer codEmplazamientoMovil) {
        this.codEmplazamientoMovil = codEmplazamientoMovil;
    }

    public Proyecto getProyecto() {
        return this.proyecto;
    }

    public void setProyecto(Proyecto proyecto) {
        this.proyecto = proyecto;
    }

    public String getDescEmplazamiento() {
        return this.descEmplazamiento;
    }

    public void setDescEmplazamiento(String descEmplazamiento) {
        this.descEmplazamiento = descEmplazamiento;
    }

    public Double getCoordLatitud() {
        return this.coordLatitud;
    }

    public void setCoordLatitud(Double coordLatitud) {
        this.coordLatitud = coordLatitud;
    }

    public Double getCoordLongitud() {
        return this.coordLongitud;
    }

    public void setCoordLongitud(Double coordLongitud) {
        this.coordLongitud = coordLongitud;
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
