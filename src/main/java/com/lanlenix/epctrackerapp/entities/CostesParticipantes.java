/*
 * Links a user to a project's cost control with a role, read and written by Jackson. Unknown
 * properties and the proxy properties are skipped. The class is Serializable and is also declared
 * as an IResource.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanlenix.epctrackerapp.rest.resource.IResource;

import java.io.Serializable;
import java.util.Date;

/**
 * A user taking part in the cost control of a project, with a role.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class CostesParticipantes implements Serializable, IResource {

    // The key is an Integer, unlike the Long keys of the activity entities. It is null until the
    // server assigns one.
    private Integer id;
    private Usuario usuario;
    private Proyecto proyecto;
    // The role is free text; nothing here limits its values.
    private String rol;
    // This is a primitive, so a missing "borrado" is read as false. Jackson names the property
    // from the isBorrado getter.
    private boolean borrado;
    private Date fechaActualizacion;

    public CostesParticipantes() {
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Usuario getUsuario() {
        return this.usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public Proyecto getProyecto() {
        return this.proyecto;
    }

    public void setProyecto(Proyecto proyecto) {
        this.proyecto = proyecto;
    }

    public String getRol() {
        return this.rol;
    }

    public void setRol(String rol) {
        this.rol = rol;
    }

    public boolean isBorrado() {
        return this.borrado;
    }

    public void setBorrado(boolean borrado) {
        this.borrado = borrado;
    }

    // Null when the server does not send the date of the last update.
    public Date getFechaActualizacion() {
        return this.fechaActualizacion;
    }

    public void setFechaActualizacion(Date fechaActualizacion) {
        this.fechaActualizacion = fechaActualizacion;
    }
}
