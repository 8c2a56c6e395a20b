/*
 * Links a user to either a Comentariosactividad or a Comentariosincidencia, with a tipoEntidad
 * string, creation and update dates and seen and deleted flags. Every property is a plain
 * getter/setter pair with no checks, so nothing here ensures that exactly one comment reference is
 * filled or that tipoEntidad agrees with it.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Skips the lazy-proxy properties handler and hibernateLazyInitializer during JSON processing.
 */
@JsonIgnoreProperties({"handler", "hibernateLazyInitializer"})
public class Mencioncomentarios  implements java.io.Serializable {


     // Neither constructor assigns this; it is read and written only through getCodMencionMovil
     // and setCodMencionMovil.
     private Long codMencionMovil;
     // Primary key, null until setId is called.
     private Long id;
     private Comentariosactividad comentariosactividad;
     private Usuario usuario;
     private Comentariosincidencia comentariosincidencia;
     private String tipoEntidad;
     private Date fechaActualizacion;
     private Boolean borrado;
     private Date fechaCreacion;
     private Boolean visto;

    public Mencioncomentarios() {
    }

	
    // Sets only user and tipoEntidad; both comment references, the dates and the Boolean flags
    // remain null.
    public Mencioncomentarios(Usuario usuario, String tipoEntidad) {
        this.usuario = usuario;
        this.tipoEntidad = tipoEntidad;
    }
    // Assigns everything except id and codMencionMovil; the caller chooses which comment reference
    // to pass and may pass null for the other.
    public Mencioncomentarios(Comentariosactividad comentariosactividad, Usuario usuario, Comentariosincidencia comentariosincidencia, String tipoEntidad, Date fechaActualizacion, Boolean borrado, Date fechaCreacion, Boolean visto) {
       this.comentariosactividad = comentariosactividad;
       this.usuario = usuario;
       this.comentariosincidencia = comentariosincidencia;
       this.tipoEntidad = tipoEntidad;
       this.fechaActualizacion = fechaActualizacion;
       this.borrado = borrado;
       this.fechaCreacion = fechaCreacion;
       this.visto = visto;
    }
   
    public Long getId() {
        return this.id;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    public Comentariosactividad getComentariosactividad() {
        return this.comentariosactividad;
    }
    
    public void setComentariosactividad(Comentariosactividad comentariosactividad) {
        this.comentariosactividad = comentariosactividad;
    }
    public Usuario getUsuario() {
        return this.usuario;
    }
    
    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }
    public Comentariosincidencia getComentariosincidencia() {
        return this.comentariosincidencia;
    }
    
    public void setComentariosincidencia(Comentariosincidencia comentariosincidencia) {
        this.comentariosincidencia = comentariosincidencia;
    }
    public String getTipoEntidad() {
        return this.tipoEntidad;
    }
    
    public void setTipoEntidad(String tipoEntidad) {
        this.tipoEntidad = tipoEntidad;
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
    public Date getFechaCreacion() {
        return this.fechaCreacion;
    }
    
    public void setFechaCreacion(Date fechaCreacion) {
        this.fechaCreacion = fechaCreacion;
    }
    // Returns null, not false, when visto was never set, so callers face three states rather than
    // two.
    public Boolean getVisto() {
        return this.visto;
    }
    
    public void setVisto(Boolean visto) {
        this.visto = visto;
    }

    public Long getCodMencionMovil() {
        return codMencionMovil;
    }

    public void setCodMencionMovil(Long codMencionMovil) {
        this.codMencionMovil = codMencionMovil;
    }




}
