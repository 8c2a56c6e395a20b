/*
 * Links a user to either a Documentomultimediaincidencia or a Documentomultimediaactividad, with a
 * tipoEntidad string, creation and update dates and seen and deleted flags. Its members mirror the
 * comment-based class beside it but point at document records instead. Accessors only store and
 * return values, so the pairing between tipoEntidad and the filled reference is left entirely to
 * callers.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Jackson ignores handler and hibernateLazyInitializer, so a lazy proxy of this class serializes
 * without those members.
 */
@JsonIgnoreProperties({"handler", "hibernateLazyInitializer"})
public class Menciondocumentos  implements java.io.Serializable {


     // Only setCodMencionMovil assigns this; both argument constructors leave it null.
     private Long codMencionMovil;
     // Primary key, left null by every constructor.
     private Long id;
     private Documentomultimediaincidencia documentomultimediaincidencia;
     private Documentomultimediaactividad documentomultimediaactividad;
     private Usuario usuario;
     private String tipoEntidad;
     private Date fechaActualizacion;
     private Boolean borrado;
     private Date fechaCreacion;
     private Boolean visto;

    public Menciondocumentos() {
    }

	
    // Fills only user and tipoEntidad; both document references, both dates and both flags start
    // as null.
    public Menciondocumentos(Usuario usuario, String tipoEntidad) {
        this.usuario = usuario;
        this.tipoEntidad = tipoEntidad;
    }
    // Assigns all fields but id and codMencionMovil; the incident-document reference comes first
    // and the activity-document one second, so swapping arguments of these different types fails
    // to compile rather than silently misassigning.
    public Menciondocumentos(Documentomultimediaincidencia documentomultimediaincidencia, Documentomultimediaactividad documentomultimediaactividad, Usuario usuario, String tipoEntidad, Date fechaActualizacion, Boolean borrado, Date fechaCreacion, Boolean visto) {
       this.documentomultimediaincidencia = documentomultimediaincidencia;
       this.documentomultimediaactividad = documentomultimediaactividad;
       this.usuario = usuario;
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
    public Documentomultimediaincidencia getDocumentomultimediaincidencia() {
        return this.documentomultimediaincidencia;
    }
    
    public void setDocumentomultimediaincidencia(Documentomultimediaincidencia documentomultimediaincidencia) {
        this.documentomultimediaincidencia = documentomultimediaincidencia;
    }
    public Documentomultimediaactividad getDocumentomultimediaactividad() {
        return this.documentomultimediaactividad;
    }
    
    public void setDocumentomultimediaactividad(Documentomultimediaactividad documentomultimediaactividad) {
        this.documentomultimediaactividad = documentomultimediaactividad;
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
    // Null when never assigned, because the field is a Boolean wrapper.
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
