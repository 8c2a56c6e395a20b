/*
 * Joins one user to one project as a JSON-mapped bean, adding the department, jerarquia and
 * manager flag that apply inside that project. These are held separately from the departamento and
 * jerarquia on Usuario, so the two can differ for the same user. Jackson builds it through the
 * no-argument constructor and setters, skipping unknown properties.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * A user's membership of a project.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Participanteproyecto implements Serializable {

    private Long id;
    private Long idMovil;
    private Proyecto proyecto;
    private Usuario usuario;
    // The department for this membership. Departamento.usuario is a separate link, so esManager
    // here and a department's manager are stored independently.
    private Departamento departamento;
    private Jerarquia jerarquia;
    // A boxed Boolean that may be null as well as true or false. Boolean.TRUE.equals treats null
    // as not a manager, while unboxing null throws.
    private Boolean esManager;
    // Creation and update dates are mutable Date objects returned by reference.
    private Date fechaCreacion;
    private Date fechaActualizacion;
    private Boolean borrado;

    public Participanteproyecto() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getIdMovil() {
        return this.idMovil;
    }

    public void setIdMovil(Long idMovil) {
        this.idMovil = idMovil;
    }

    public Proyecto getProyecto() {
        return this.proyecto;
    }

    public void setProyecto(Proyecto proyecto) {
        this.proyecto = proyecto;
    }

    public Usuario getUsuario() {
        return this.usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public Departamento getDepartamento() {
        return this.departamento;
    }

    public void setDepartamento(Departamento departamento) {
        this.departamento = departamento;
    }

    public Jerarquia getJerarquia() {
        return this.jerarquia;
    }

    public void setJerarquia(Jerarquia jerarquia) {
        this.jerarquia = jerarquia;
    }

    public Boolean getEsManager() {
        return this.esManager;
    }

    public void setEsManager(Boolean esManager) {
        this.esManager = esManager;
    }

    public Date getFechaCreacion() {
        return this.fechaCreacion;
    }

    public void setFechaCreacion(Date fechaCreacion) {
        this.fechaCreacion = fechaCreacion;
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
