/*
 * Stores one mention of a user as a JSON-mapped bean carrying both an activity and an incident
 * reference, with tipoEntidad as a separate String beside them. Nothing in the class ties
 * tipoEntidad to which reference is filled, so a reader cannot rely on the class to keep them in
 * step. Jackson builds it through the setters, skipping unknown properties.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * A mention of a user in an activity or incident chat.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Mencionchats implements Serializable {

    // Long id, so it compares unequal through equals with an Integer id even for the same number.
    private Long id;
    private Long codMencionMovil;
    private Actividad actividad;
    private Incidencia incidencia;
    private Usuario usuario;
    private String tipoEntidad;
    // Boxed Boolean that can be null, true or false, so compare it with Boolean.TRUE.equals
    // instead of unboxing.
    private Boolean visto;
    private Boolean borrado;
    // A mutable Date shared by reference through its getter.
    private Date fechaActualizacion;

    public Mencionchats() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCodMencionMovil() {
        return this.codMencionMovil;
    }

    public void setCodMencionMovil(Long codMencionMovil) {
        this.codMencionMovil = codMencionMovil;
    }

    public Actividad getActividad() {
        return this.actividad;
    }

    public void setActividad(Actividad actividad) {
        this.actividad = actividad;
    }

    public Incidencia getIncidencia() {
        return this.incidencia;
    }

    public void setIncidencia(Incidencia incidencia) {
        this.incidencia = incidencia;
    }

    public Usuario getUsuario() {
        return this.usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public String getTipoEntidad() {
        return this.tipoEntidad;
    }

    public void setTipoEntidad(String tipoEntidad) {
        this.tipoEntidad = tipoEntidad;
    }

    public Boolean getVisto() {
        return this.visto;
    }

    public void setVisto(Boolean visto) {
        this.visto = visto;
    }

    public Boolean getBorrado() {
        return this.borrado;
    }

    public void setBorrado(Boolean borrado) {
        this.borrado = borrado;
    }

    public Date getFechaActualizacion() {
        return this.fechaActualizacion;
    }

    public void setFechaActualizacion(Date fechaActualizacion) {
        this.fechaActualizacion = fechaActualizacion;
    }
}
