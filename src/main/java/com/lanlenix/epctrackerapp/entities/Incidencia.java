/*
 * Holds one incident record as a plain serializable bean. It carries its project, its state, the
 * creating, responsible and last-modifying users, an optional site and activity, coordinates,
 * title and description, two timestamps, two flags and five related collections. No method
 * validates, copies or derives anything, so whatever a caller sets is exactly what is read back
 * and serialized. Jackson writes the scalar and single-reference properties, while field
 * annotations keep the collections out of JSON. The key codIncidencia is never assigned by a
 * constructor and stays null until setCodIncidencia is called.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Jackson skips the properties handler and hibernateLazyInitializer, which a Hibernate
 * lazy-loading proxy of this class exposes, so serializing such a proxy does not try to write
 * those internal members.
 */
@JsonIgnoreProperties({"handler", "hibernateLazyInitializer"})
public class Incidencia  implements java.io.Serializable {


     // Primary key; a freshly constructed object has it null because neither argument constructor
     // assigns it.
     private Long codIncidencia;
     private Proyecto proyecto;
     private Estadoincidencia estadoincidencia;
     private Usuario usuarioByCodCreador;
     private Usuario usuarioByCodResponsable;
     private Usuario usuarioByCodUsuarioModificador;
     private Emplazamiento emplazamiento;
     private Actividad actividad;
     // Per-project number kept separately from codIncidencia; any Integer, including null, is
     // stored without checks.
     private Integer idIncidenciaProyecto;
     // Second Long identifier, separate from codIncidencia; only the full constructor or
     // setCodIncidenciaMovil assigns it.
     private Long codIncidenciaMovil;
     private String tituloIncidencia;
     // Latitude and longitude are independent nullable Doubles; nothing here requires both to be
     // present together or checks their range.
     private Double coordLatitud;
     private Double coordLongitud;
     private String descIncidencia;
     private Date fechaCreacion;
     private Date fechaActualizacion;
     // Boolean wrappers, so borrado and esLlave can be null as well as true or false; unboxing
     // them in a condition throws NullPointerException when null, which is their state after the
     // no-argument or five-argument constructor.
     private Boolean borrado;
     private Boolean esLlave;
     // Each collection starts as an empty HashSet, so its getter returns an empty set rather than
     // null on a new object, and @JsonIgnore keeps it out of JSON in both directions; the raw Set
     // type means the compiler does not check what is added.
     @JsonIgnore
     private Set actividads = new HashSet(0);
     @JsonIgnore
     private Set comentariosincidencias = new HashSet(0);
     @JsonIgnore
     private Set participantesincidencias = new HashSet(0);
     @JsonIgnore
     private Set historialestadoincidencias = new HashSet(0);
     @JsonIgnore
     private Set documentomultimediaincidencias = new HashSet(0);

    // Leaves every reference null and the five sets empty; values are then supplied through the
    // setters.
    public Incidencia() {
    }

	
    // Sets only project, state, creator, responsible user and title; modifier, site, activity,
    // coordinates, dates and flags stay null, and the collections keep their empty default sets.
    public Incidencia(Proyecto proyecto, Estadoincidencia estadoincidencia, Usuario usuarioByCodCreador, Usuario usuarioByCodResponsable, String tituloIncidencia) {
        this.proyecto = proyecto;
        this.estadoincidencia = estadoincidencia;
        this.usuarioByCodCreador = usuarioByCodCreador;
        this.usuarioByCodResponsable = usuarioByCodResponsable;
        this.tituloIncidencia = tituloIncidencia;
    }
    
    // Assigns every field except codIncidencia. The set arguments replace the empty defaults as
    // given, so a null argument makes that getter return null and a later add on it throws; the
    // caller's set object is stored rather than copied, so changes through either reference are
    // seen by both.
    public Incidencia(Proyecto proyecto, Estadoincidencia estadoincidencia, Usuario usuarioByCodCreador, Usuario usuarioByCodResponsable, Usuario usuarioByCodUsuarioModificador, Emplazamiento emplazamiento, Actividad actividad, Integer idIncidenciaProyecto, Long codIncidenciaMovil, String tituloIncidencia, Double coordLatitud, Double coordLongitud, String descIncidencia, Date fechaCreacion, Date fechaActualizacion, Boolean borrado, Boolean esLlave, Set actividads, Set comentariosincidencias, Set participantesincidencias, Set historialestadoincidencias, Set documentomultimediaincidencias) {
       this.proyecto = proyecto;
       this.estadoincidencia = estadoincidencia;
       this.usuarioByCodCreador = usuarioByCodCreador;
       this.usuarioByCodResponsable = usuarioByCodResponsable;
       this.usuarioByCodUsuarioModificador = usuarioByCodUsuarioModificador;
       this.emplazamiento = emplazamiento;
       this.actividad = actividad;
       this.idIncidenciaProyecto = idIncidenciaProyecto;
       this.codIncidenciaMovil = codIncidenciaMovil;
       this.tituloIncidencia = tituloIncidencia;
       this.coordLatitud = coordLatitud;
       this.coordLongitud = coordLongitud;
       this.descIncidencia = descIncidencia;
       this.fechaCreacion = fechaCreacion;
       this.fechaActualizacion = fechaActualizacion;
       this.borrado = borrado;
       this.esLlave = esLlave;
       this.actividads = actividads;
       this.comentariosincidencias = comentariosincidencias;
       this.participantesincidencias = participantesincidencias;
       this.historialestadoincidencias = historialestadoincidencias;
       this.documentomultimediaincidencias = documentomultimediaincidencias;
    }
   
    // Returns null until a key has been set, since no constructor assigns one.
    public Long getCodIncidencia() {
        return this.codIncidencia;
    }
    
    public void setCodIncidencia(Long codIncidencia) {
        this.codIncidencia = codIncidencia;
    }
    public Proyecto getProyecto() {
        return this.proyecto;
    }
    
    public void setProyecto(Proyecto proyecto) {
        this.proyecto = proyecto;
    }
    public Estadoincidencia getEstadoincidencia() {
        return this.estadoincidencia;
    }
    
    public void setEstadoincidencia(Estadoincidencia estadoincidencia) {
        this.estadoincidencia = estadoincidencia;
    }
    public Usuario getUsuarioByCodCreador() {
        return this.usuarioByCodCreador;
    }
    
    public void setUsuarioByCodCreador(Usuario usuarioByCodCreador) {
        this.usuarioByCodCreador = usuarioByCodCreador;
    }
    public Usuario getUsuarioByCodResponsable() {
        return this.usuarioByCodResponsable;
    }
    
    public void setUsuarioByCodResponsable(Usuario usuarioByCodResponsable) {
        this.usuarioByCodResponsable = usuarioByCodResponsable;
    }
    public Usuario getUsuarioByCodUsuarioModificador() {
        return this.usuarioByCodUsuarioModificador;
    }
    
    public void setUsuarioByCodUsuarioModificador(Usuario usuarioByCodUsuarioModificador) {
        this.usuarioByCodUsuarioModificador = usuarioByCodUsuarioModificador;
    }
    public Emplazamiento getEmplazamiento() {
        return this.emplazamiento;
    }
    
    public void setEmplazamiento(Emplazamiento emplazamiento) {
        this.emplazamiento = emplazamiento;
    }
    public Actividad getActividad() {
        return this.actividad;
    }
    
    public void setActividad(Actividad actividad) {
        this.actividad = actividad;
    }
    public Integer getIdIncidenciaProyecto() {
        return this.idIncidenciaProyecto;
    }
    
    public void setIdIncidenciaProyecto(Integer idIncidenciaProyecto) {
        this.idIncidenciaProyecto = idIncidenciaProyecto;
    }
    public Long getCodIncidenciaMovil() {
        return this.codIncidenciaMovil;
    }
    
    public void setCodIncidenciaMovil(Long codIncidenciaMovil) {
        this.codIncidenciaMovil = codIncidenciaMovil;
    }
    public String getTituloIncidencia() {
        return this.tituloIncidencia;
    }
    
    public void setTituloIncidencia(String tituloIncidencia) {
        this.tituloIncidencia = tituloIncidencia;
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
    public String getDescIncidencia() {
        return this.descIncidencia;
    }
    
    public void setDescIncidencia(String descIncidencia) {
        this.descIncidencia = descIncidencia;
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
    
    // Stores the Date reference itself, so a caller that later mutates that Date object also
    // changes this field.
    public void setFechaActualizacion(Date fechaActualizacion) {
        this.fechaActualizacion = fechaActualizacion;
    }
    public Boolean getBorrado() {
        return this.borrado;
    }
    
    public void setBorrado(Boolean borrado) {
        this.borrado = borrado;
    }
    public Boolean getEsLlave() {
        return this.esLlave;
    }
    
    public void setEsLlave(Boolean esLlave) {
        this.esLlave = esLlave;
    }
    // Returns the stored set itself, so adding or removing elements through it changes this
    // object's collection directly.
    public Set getActividads() {
        return this.actividads;
    }
    
    // Replaces the whole collection reference; a null argument is stored as is.
    public void setActividads(Set actividads) {
        this.actividads = actividads;
    }
    public Set getComentariosincidencias() {
        return this.comentariosincidencias;
    }
    
    public void setComentariosincidencias(Set comentariosincidencias) {
        this.comentariosincidencias = comentariosincidencias;
    }
    public Set getParticipantesincidencias() {
        return this.participantesincidencias;
    }
    
    public void setParticipantesincidencias(Set participantesincidencias) {
        this.participantesincidencias = participantesincidencias;
    }
    public Set getHistorialestadoincidencias() {
        return this.historialestadoincidencias;
    }
    
    public void setHistorialestadoincidencias(Set historialestadoincidencias) {
        this.historialestadoincidencias = historialestadoincidencias;
    }
    public Set getDocumentomultimediaincidencias() {
        return this.documentomultimediaincidencias;
    }
    
    public void setDocumentomultimediaincidencias(Set documentomultimediaincidencias) {
        this.documentomultimediaincidencias = documentomultimediaincidencias;
    }




}
