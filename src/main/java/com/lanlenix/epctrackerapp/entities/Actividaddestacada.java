/*
 * Holds one user's highlight mark on one activity, as Jackson reads it from the server's JSON and
 * writes it back. Unknown properties and the proxy properties are skipped.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * A user's highlight mark on an activity.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Actividaddestacada implements Serializable {

    // This is the server's key. It is null for a mark that exists only on the device.
    private Long codDestacado;
    // Local row id, sent so the server can echo it back.
    private Long codDestacadoMovil;
    // The activity and the user together say which mark this is; each can be a reference that
    // carries only its key.
    private Actividad actividad;
    private Usuario usuario;
    // This is a primitive, so if the JSON leaves the property out it stays false. A removed mark
    // and a missing value therefore look the same.
    private boolean destacado;
    private Date fechaActualizacion;

    public Actividaddestacada() {
    }

    public Long getCodDestacado() {
        return this.codDestacado;
    }

    public void setCodDestacado(Long codDestacado) {
        this.codDestacado = codDestacado;
    }

    public Long getCodDestacadoMovil() {
        return this.codDestacadoMovil;
    }

    public void setCodDestacadoMovil(Long codDestacadoMovil) {
        this.codDestacadoMovil = codDestacadoMovil;
    }

    public Actividad getActividad() {
        return this.actividad;
    }

    public void setActividad(Actividad actividad) {
        this.actividad = actividad;
    }

    public Usuario getUsuario() {
        return this.usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    // With an "is" getter, Jackson names this property "destacado".
    public boolean isDestacado() {
        return this.destacado;
    }

    public void setDestacado(boolean destacado) {
        this.destacado = destacado;
    }

    public Date getFechaActualizacion() {
        return this.fechaActualizacion;
    }

    public void setFechaActualizacion(Date fechaActualizacion) {
        this.fechaActualizacion = fechaActualizacion;
    }
}
