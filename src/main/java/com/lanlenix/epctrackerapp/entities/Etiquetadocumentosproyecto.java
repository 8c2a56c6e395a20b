/*
 * Keeps one document tag of a project, linked to the project object and soft-deleted through
 * borrado. Jackson maps it from JSON through the setters, ignoring unknown properties.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * A tag that a project's documents and comments can carry.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Etiquetadocumentosproyecto implements Serializable {

    private Long codEtiqueta;
    private Proyecto proyecto;
    private String nombre;
    // A primitive boolean, unlike the Boolean borrado of most entities here, so it is false when
    // absent and never null. Jackson reads and writes it through isBorrado and setBorrado under
    // the name borrado.
    private boolean borrado;
    private Date fechaActualizacion;

    public Etiquetadocumentosproyecto() {
    }

    public Long getCodEtiqueta() {
        return this.codEtiqueta;
    }

    public void setCodEtiqueta(Long codEtiqueta) {
        this.codEtiqueta = codEtiqueta;
    }

    public Proyecto getProyecto() {
        return this.proyecto;
    }

    public void setProyecto(Proyecto proyecto) {
        this.proyecto = proyecto;
    }

    public String getNombre() {
        return this.nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public boolean isBorrado() {
        return this.borrado;
    }

    public void setBorrado(boolean borrado) {
        this.borrado = borrado;
    }

    public Date getFechaActualizacion() {
        return this.fechaActualizacion;
    }

    public void setFechaActualizacion(Date fechaActualizacion) {
        this.fechaActualizacion = fechaActualizacion;
    }
}
