/*
 * Serializable project record that holds identifiers, descriptive text, planned and actual start
 * and end dates, creation and update dates, a deleted flag, and links to a company, a state and
 * four related collections. Jackson skips unknown properties and the handler and
 * hibernateLazyInitializer properties that Hibernate proxies carry. @JsonIgnore keeps the company
 * and the four collections out of JSON, so both reading and writing cover only the scalar fields
 * and the nested state. Objects come from either constructor and are completed through setters,
 * because neither constructor sets codProyecto or codProyectoMovil.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Proyecto implements Serializable {

    // Null until setCodProyecto is called, since no constructor assigns it.
    private Integer codProyecto;
    // A second identifier, kept apart from codProyecto and likewise set only through its setter.
    private Integer codProyectoMovil;
    // The four collections are raw Sets that start empty with capacity 0. Objects built by the
    // no-argument or the short constructor therefore return a non-null empty set. The full
    // constructor replaces these with whatever it is given, null included.
    @JsonIgnore
    private Set actividads = new HashSet(0);
    @JsonIgnore
    private Set emplazamientos = new HashSet(0);
    @JsonIgnore
    private Set incidencias = new HashSet(0);
    @JsonIgnore
    private Set participanteproyectos = new HashSet(0);
    // Ignored for JSON, so a deserialized project has a null company until one is set.
    @JsonIgnore
    private Empresa empresa;
    // Not ignored, so the state is written and read as a nested JSON object.
    private Estadoproyecto estadoproyecto;
    private String identificador;
    private String nombre;
    private String descripcion;
    private Date fechaInicio;
    private Date fechaFin;
    private Date fechaFinPrevisto;
    private Date fechaInicioPrevisto;
    private Date fechaCreacion;
    private Date fechaActualizacion;
    // A primitive, so it is false unless set. Jackson exposes it as the property "borrado" through
    // isBorrado.
    private boolean borrado;
    // A boxed Integer, so null means no value; the same holds for sincronizadorId.
    private Integer capaPersonalizada;
    private Integer sincronizadorId;

    public Proyecto() {
    }

    // Copies every argument except the two codes. The sets are stored by reference, so later
    // changes the caller makes to them show up in this project.
    public Proyecto(Empresa empresa, Estadoproyecto estadoproyecto,
            String identificador, String nombre, String descripcion,
            Date fechaInicio, Date fechaFin, Date fechaFinPrevisto,
            Date fechaInicioPrevisto, Date fechaCreacion,
            Date fechaActualizacion, boolean borrado,
            Integer capaPersonalizada, Integer sincronizadorId,
            Set emplazamientos, Set incidencias, Set actividads, Set participanteproyectos) {
        this.empresa = empresa;
        this.estadoproyecto = estadoproyecto;
        this.identificador = identificador;
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.fechaInicio = fechaInicio;
        this.fechaFin = fechaFin;
        this.fechaFinPrevisto = fechaFinPrevisto;
        this.fechaInicioPrevisto = fechaInicioPrevisto;
        this.fechaCreacion = fechaCreacion;
        this.fechaActualizacion = fechaActualizacion;
        this.borrado = borrado;
        this.capaPersonalizada = capaPersonalizada;
        this.actividads = actividads;
        this.emplazamientos = emplazamientos;
        this.incidencias = incidencias;
        this.sincronizadorId = sincronizadorId;
        this.participanteproyectos = participanteproyectos;
    }
    
    // Sets only company, name, flag and layer. Dates, state, identifier and sincronizadorId stay
    // null, and the collections keep their empty defaults.
    public Proyecto(Empresa empresa, String nombre, boolean borrado,
            Integer capaPersonalizada) {
        this.empresa = empresa;
        this.nombre = nombre;
        this.borrado = borrado;
        this.capaPersonalizada = capaPersonalizada;
    }

    public Integer getCodProyecto() {
        return this.codProyecto;
    }

    public void setCodProyecto(Integer codProyecto) {
        this.codProyecto = codProyecto;
    }
    
    public Integer getCodProyectoMovil() {
        return this.codProyectoMovil;
    }

    public void setCodProyectoMovil(Integer codProyectoMovil) {
        this.codProyectoMovil = codProyectoMovil;
    }

    public Empresa getEmpresa() {
        return this.empresa;
    }

    public void setEmpresa(Empresa empresa) {
        this.empresa = empresa;
    }

    public Estadoproyecto getEstadoproyecto() {
        return this.estadoproyecto;
    }

    public void setEstadoproyecto(Estadoproyecto estadoproyecto) {
        this.estadoproyecto = estadoproyecto;
    }

    public String getIdentificador() {
        return this.identificador;
    }

    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }

    public String getNombre() {
        return this.nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDescripcion() {
        return this.descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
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

    public Date getFechaFinPrevisto() {
        return this.fechaFinPrevisto;
    }

    public void setFechaFinPrevisto(Date fechaFinPrevisto) {
        this.fechaFinPrevisto = fechaFinPrevisto;
    }

    public Date getFechaInicioPrevisto() {
        return this.fechaInicioPrevisto;
    }

    public void setFechaInicioPrevisto(Date fechaInicioPrevisto) {
        this.fechaInicioPrevisto = fechaInicioPrevisto;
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

    public boolean isBorrado() {
        return this.borrado;
    }

    public void setBorrado(boolean borrado) {
        this.borrado = borrado;
    }

    public Integer getCapaPersonalizada() {
        return this.capaPersonalizada;
    }

    public void setCapaPersonalizada(Integer capaPersonalizada) {
        this.capaPersonalizada = capaPersonalizada;
    }

    public Integer getSincronizadorId() {
        return this.sincronizadorId;
    }

    public void setSincronizadorId(Integer sincronizadorId) {
        this.sincronizadorId = sincronizadorId;
    }

    // Returns the live set, so adding to it changes this project directly. The other three
    // collection getters behave the same way.
    public Set getActividads() {
        return this.actividads;
    }

    // Replaces the reference rather than copying elements, and it accepts null.
    public void setActividads(Set actividads) {
        this.actividads = actividads;
    }

    public Set getEmplazamientos() {
        return this.emplazamientos;
    }

    public void setEmplazamientos(Set emplazamientos) {
        this.emplazamientos = emplazamientos;
    }

    public Set getIncidencias() {
        return this.incidencias;
    }

    public void setIncidencias(Set incidencias) {
        this.incidencias = incidencias;
    }

    public Set getParticipanteproyectos() {
        return this.participanteproyectos;
    }

    public void setParticipanteproyectos(Set participanteproyectos) {
        this.participanteproyectos = participanteproyectos;
    }

}
