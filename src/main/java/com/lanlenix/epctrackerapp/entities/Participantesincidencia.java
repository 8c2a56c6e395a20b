/*
 * Links one user to one incident, with an update date and a deleted flag, plus two identifiers
 * that only setters assign. No accessor checks or transforms its value, so the object holds
 * exactly what callers put in.
 */
package com.lanlenix.epctrackerapp.entities;

import java.util.Date;

public class Participantesincidencia  implements java.io.Serializable {


     /**
      * Primary key, left null by all three constructors.
      */
     private Long codParticipantesIncidencia;
     /**
      * Second identifier, assigned only by its setter.
      */
     private Long codParticipantesIncidenciaMovil;
     private Usuario usuario;
     private Incidencia incidencia;
     private Date fechaActualizacion;
     /**
      * Boolean wrapper, so it is null until set; testing it as a primitive boolean then throws
      * NullPointerException.
      */
     private Boolean borrado;

    public Participantesincidencia() {
    }

    /**
     * Sets only user and incident; fechaActualizacion and borrado remain null.
     */
    public Participantesincidencia(Usuario usuario, Incidencia incidencia) {
        this.usuario = usuario;
        this.incidencia = incidencia;
    }

    /**
     * Assigns user, incident, date and flag, leaving both identifiers null.
     */
    public Participantesincidencia(Usuario usuario, Incidencia incidencia, Date fechaActualizacion, Boolean borrado) {
        this.usuario = usuario;
        this.incidencia = incidencia;
        this.fechaActualizacion = fechaActualizacion;
        this.borrado = borrado;
    }



    public Long getCodParticipantesIncidencia() {
        return this.codParticipantesIncidencia;
    }
    
    public void setCodParticipantesIncidencia(Long codParticipantesIncidencia) {
        this.codParticipantesIncidencia = codParticipantesIncidencia;
    }
    public Usuario getUsuario() {
        return this.usuario;
    }
    
    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }
    public Incidencia getIncidencia() {
        return this.incidencia;
    }
    
    public void setIncidencia(Incidencia incidencia) {
        this.incidencia = incidencia;
    }

    /**
     * @return the codParticipantesIncidenciaMovil
     */
    public Long getCodParticipantesIncidenciaMovil() {
        return codParticipantesIncidenciaMovil;
    }

    /**
     * @param codParticipantesIncidenciaMovil the codParticipantesIncidenciaMovil to set
     */
    public void setCodParticipantesIncidenciaMovil(Long codParticipantesIncidenciaMovil) {
        this.codParticipantesIncidenciaMovil = codParticipantesIncidenciaMovil;
    }

    /**
     * @return the fechaActualizacion
     */
    public Date getFechaActualizacion() {
        return fechaActualizacion;
    }

    /**
     * @param fechaActualizacion the fechaActualizacion to set
     */
    public void setFechaActualizacion(Date fechaActualizacion) {
        this.fechaActualizacion = fechaActualizacion;
    }

    /**
     * @return the borrado
     */
    public Boolean getBorrado() {
        return borrado;
    }

    /**
     * @param borrado the borrado to set
     */
    public void setBorrado(Boolean borrado) {
        this.borrado = borrado;
    }




}
