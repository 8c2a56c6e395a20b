/*
 * Describes one document tied to an incident as a JSON-mapped bean, with the same fields as the
 * activity document except that an Incidencia replaces the Actividad. The incident, the user and
 * the project tag are full objects, and the file is only named and located by two strings. Jackson
 * builds it through the no-argument constructor and setters, skipping unknown properties and the
 * handler and hibernateLazyInitializer ones. Java serialization also follows every referenced
 * object, so those types must be serializable too.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * A document attached to an incident.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Documentomultimediaincidencia implements Serializable {

    // Long id, so equals against an Integer id is false even when the numbers match, such as Long
    // 5 against Integer 5.
    private Long codDocumento;
    private Long codDocumentoMovil;
    private Incidencia incidencia;
    private Usuario usuario;
    // No default is set, so the tag is null until a setter or the JSON fills it.
    private Etiquetadocumentosproyecto etiquetadocumentosproyecto;
    private String nombreDocumento;
    private String rutaDocumento;
    // Boxed Integer that reads as null, not 0, when the JSON has no version.
    private Integer version;
    // True when the document was uploaded from the web, false from Android.
    private Boolean subidoEnWeb;
    // Creation and modification dates are mutable Date objects returned by reference, so edits to
    // a returned Date change this entity.
    private Date fechaCreacion;
    private Date fechaModificacion;
    private Boolean borrado;

    public Documentomultimediaincidencia() {
    }

    public Long getCodDocumento() {
        return this.codDocumento;
    }

    public void setCodDocumento(Long codDocumento) {
        this.codDocumento = codDocumento;
    }

    public Long getCodDocumentoMovil() {
        return this.codDocumentoMovil;
    }

    public void setCodDocumentoMovil(Long codDocumentoMovil) {
        this.codDocumentoMovil = codDocumentoMovil;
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

    public Etiquetadocumentosproyecto getEtiquetadocumentosproyecto() {
        return this.etiquetadocumentosproyecto;
    }

    public void setEtiquetadocumentosproyecto(Etiquetadocumentosproyecto etiquetadocumentosproyecto) {
        this.etiquetadocumentosproyecto = etiquetadocumentosproyecto;
    }

    public String getNombreDocumento() {
        return this.nombreDocumento;
    }

    public void setNombreDocumento(String nombreDocumento) {
        this.nombreDocumento = nombreDocumento;
    }

    public String getRutaDocumento() {
        return this.rutaDocumento;
    }

    public void setRutaDocumento(String rutaDocumento) {
        this.rutaDocumento = rutaDocumento;
    }

    public Integer getVersion() {
        return this.version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Boolean getSubidoEnWeb() {
        return this.subidoEnWeb;
    }

    public void setSubidoEnWeb(Boolean subidoEnWeb) {
        this.subidoEnWeb = subidoEnWeb;
    }

    public Date getFechaCreacion() {
        return this.fechaCreacion;
    }

    public void setFechaCreacion(Date fechaCreacion) {
        this.fechaCreacion = fechaCreacion;
    }

    public Date getFechaModificacion() {
        return this.fechaModificacion;
    }

    public void setFechaModificacion(Date fechaModificacion) {
        this.fechaModificacion = fechaModificacion;
    }

    public Boolean getBorrado() {
        return this.borrado;
    }

    public void setBorrado(Boolean borrado) {
        this.borrado = borrado;
    }
}
