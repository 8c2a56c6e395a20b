/*
 * Holds one project activity as Jackson reads it from the server's JSON and writes it back.
 * Unknown properties are skipped, and the proxy properties "handler" and
 * "hibernateLazyInitializer" are ignored. Related entities are held as objects, each filled with
 * whatever fields the JSON gives for it. The class is Serializable, so it can also be passed
 * between Android components.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * An activity of a project. Related entities are often bare references that carry only their key.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Actividad implements Serializable {

    // codActividad is the server's key. codActividadMovil is the key of the row on the device, so
    // both can be set on the same object.
    private Long codActividad;
    private Long codActividadMovil;
    // Parent activity.
    private Actividad actividad;
    // Each of these references is null when the JSON leaves it out or sends it as null.
    private Proyecto proyecto;
    private Departamento departamento;
    private Emplazamiento emplazamiento;
    private Incidencia incidencia;
    private Estadoactividad estadoactividad;
    // Three separate Usuario references, for the creator, the person responsible and the last
    // modifier; any of them can be null on its own.
    private Usuario usuarioByCodUsuarioCreador;
    private Usuario usuarioByCodUsuarioResponsable;
    private Usuario usuarioByCodUsuarioModificador;
    private String tituloActividad;
    private String descripcion;
    private String prioridad;
    // This is an Integer and not an int, so a missing value stays null instead of becoming 0.
    private Integer porcentajeAvance;
    // How these Dates are read from JSON depends on the ObjectMapper that handles this class.
    private Date fechaInicio;
    private Date fechaFin;
    // Creation date. fechaActualizacion is the last update.
    private Date fechaRegistro;
    private Date fechaActualizacion;
    // This is a Boolean, so borrado can be true, false or null; callers must treat null
    // themselves, because unboxing it throws a NullPointerException.
    private Boolean borrado;

    // Jackson needs this no-argument constructor; it creates the object first and then fills it
    // through the setters below.
    public Actividad() {
    }

    public Long getCodActividad() {
        return this.codActividad;
    }

    public void setCodActividad(Long codActividad) {
        this.codActividad = codActividad;
    }

    public Long getCodActividadMovil() {
        return this.codActividadMovil;
    }

    public void setCodActividadMovil(Long codActividadMovil) {
        this.codActividadMovil = codActividadMovil;
    }

    // Returns the parent activity; it is null for an activity that has no parent.
    public Actividad getActividad() {
        return this.actividad;
    }

    public void setActividad(Actividad actividad) {
        this.actividad = actividad;
    }

    public Proyecto getProyecto() {
        return this.proyecto;
    }

    public void setProyecto(Proyecto proyecto) {
        this.proyecto = proyecto;
    }

    public Departamento getDepartamento() {
        return this.departamento;
    }

    public void setDepartamento(Departamento departamento) {
        this.departamento = departamento;
    }

    public Emplazamiento getEmplazamiento() {
        return this.emplazamiento;
    }

    public void setEmplazamiento(Emplazamiento emplazamiento) {
        this.emplazamiento = emplazamiento;
    }

    public Incidencia getIncidencia() {
        return this.incidencia;
    }

    public void setIncidencia(Incidencia incidencia) {
        this.incidencia = incidencia;
    }

    public Estadoactividad getEstadoactividad() {
        return this.estadoactividad;
    }

    public void setEstadoactividad(Estadoactividad estadoactividad) {
        this.estadoactividad = estadoactividad;
    }

    public Usuario getUsuarioByCodUsuarioCreador() {
        return this.usuarioByCodUsuarioCreador;
    }

    public void setUsuarioByCodUsuarioCreador(Usuario usuarioByCodUsuarioCreador) {
        this.usuarioByCodUsuarioCreador = usuarioByCodUsuarioCreador;
    }

    public Usuario getUsuarioByCodUsuarioResponsable() {
        return this.usuarioByCodUsuarioResponsable;
    }

    public void setUsuarioByCodUsuarioResponsable(Usuario usuarioByCodUsuarioResponsable) {
        this.usuarioByCodUsuarioResponsable = usuarioByCodUsuarioResponsable;
    }

    public Usuario getUsuarioByCodUsuarioModificador() {
        return this.usuarioByCodUsuarioModificador;
    }

    public void setUsuarioByCodUsuarioModificador(Usuario usuarioByCodUsuarioModificador) {
        this.usuarioByCodUsuarioModificador = usuarioByCodUsuarioModificador;
    }

    public String getTituloActividad() {
        return this.tituloActividad;
    }

    public void setTituloActividad(String tituloActividad) {
        this.tituloActividad = tituloActividad;
    }

    public String getDescripcion() {
        return this.descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getPrioridad() {
        return this.prioridad;
    }

    public void setPrioridad(String prioridad) {
        this.prioridad = prioridad;
    }

    public Integer getPorcentajeAvance() {
        return this.porcentajeAvance;
    }

    public void setPorcentajeAvance(Integer porcentajeAvance) {
        this.porcentajeAvance = porcentajeAvance;
    }

    public Date getFechaInicio() {
        return this.fechaInicio;
    }

    public void setFechaInicio(Date fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public Date getFechaFin() {
        return this.fechaFin;
    }

    public void setFechaFin(Date fechaFin) {
        this.fechaFin = fechaFin;
    }

    public Date getFechaRegistro() {
        return this.fechaRegistro;
    }

    public void setFechaRegistro(Date fechaRegistro) {
        this.fechaRegistro = fechaRegistro;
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
