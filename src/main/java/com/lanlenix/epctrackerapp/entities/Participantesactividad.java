/*
 * Links one user to one activity, with an update date, an invited-or-participant flag and a
 * deleted flag. Two identifiers sit alongside these references, and only setters assign them.
 * Accessors do no checking or conversion.
 */
package com.lanlenix.epctrackerapp.entities;

import java.util.Date;

public class Participantesactividad  implements java.io.Serializable {


     /**
      * Primary key; no constructor sets it.
      */
     private Long codParticipanteActividad;
     /**
      * Second identifier, assigned only through setCodParticipantesActividadMovil.
      */
     private Long codParticipantesActividadMovil;
     private Usuario usuario;
     private Actividad actividad;
     private Date fechaActualizacion;
     /**
      * Stays null after the three-argument constructor, a third state besides the two the inline
      * note lists.
      */
     private Boolean invitado; //1 es invitado, 0 es participante
     /**
      * Also null unless set by the five-argument constructor or setBorrado.
      */
     private Boolean borrado;

    public Participantesactividad() {
    }

    /**
     * Sets user, activity and date; invitado and borrado stay null.
     */
    public Participantesactividad(Usuario usuario, Actividad actividad, Date fechaActualizacion) {
        this.usuario = usuario;
        this.actividad = actividad;
        this.fechaActualizacion = fechaActualizacion;
    }

    /**
     * Sets every field except the two identifiers.
     */
    public Participantesactividad(Usuario usuario, Actividad actividad, Date fechaActualizacion, Boolean invitado, Boolean borrado) {
        this.usuario = usuario;
        this.actividad = actividad;
        this.fechaActualizacion = fechaActualizacion;
        this.invitado = invitado;
        this.borrado = borrado;
    }

   
    public Long getCodParticipanteActividad() {
        return this.codParticipanteActividad;
    }
    
    public void setCodParticipanteActividad(Long codParticipanteActividad) {
        this.codParticipanteActividad = codParticipanteActividad;
    }
    public Usuario getUsuario() {
        return this.usuario;
    }
    
    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }
    public Actividad getActividad() {
        return this.actividad;
    }
    
    public void setActividad(Actividad actividad) {
        this.actividad = actividad;
    }
    public Date getFechaActualizacion() {
        return this.fechaActualizacion;
    }
    
    public void setFechaActualizacion(Date fechaActualizacion) {
        this.fechaActualizacion = fechaActualizacion;
    }
    public Boolean getInvitado() {
        return this.invitado;
    }
    
    public void setInvitado(Boolean invitado) {
        this.invitado = invitado;
    }
    
    public Boolean getBorrado() {
        return this.borrado;
    }
    
    public void setBorrado(Boolean borrado) {
        this.borrado = borrado;
    }

    public Long getCodParticipantesActividadMovil() {
        return codParticipantesActividadMovil;
    }

    public void setCodParticipantesActividadMovil(Long codParticipantesActividadMovil) {
        this.codParticipantesActividadMovil = codParticipantesActividadMovil;
    }

}
