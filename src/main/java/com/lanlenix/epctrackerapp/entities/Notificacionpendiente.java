/*
 * Pairs a user with a pending action string and its last update time, as a plain serializable bean
 * whose accessors only store and return values.
 */
package com.lanlenix.epctrackerapp.entities;

import java.util.Date;

public class Notificacionpendiente  implements java.io.Serializable {


     /**
      * Key left null by both constructors and assigned only through setCodNotificacion.
      */
     private Long codNotificacion;
     private Usuario usuario;
     private String accionPendiente;
     private Date fechaActualizacion;

    public Notificacionpendiente() {
    }

	
    /**
     * Fills every field but the key; the Date is stored by reference, not copied.
     */
    public Notificacionpendiente(Usuario usuario, String accionPendiente, Date fechaActualizacion) {
        this.usuario = usuario;
        this.accionPendiente = accionPendiente;
        this.fechaActualizacion = fechaActualizacion;
    }
   
    public Long getCodNotificacion() {
        return this.codNotificacion;
    }
    
    public void setCodNotificacion(Long codNotificacion) {
        this.codNotificacion = codNotificacion;
    }
    public Usuario getUsuario() {
        return this.usuario;
    }
    
    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }
    public String getAccionPendiente() {
        return this.accionPendiente;
    }
    
    public void setAccionPendiente(String accionPendiente) {
        this.accionPendiente = accionPendiente;
    }
    public Date getFechaActualizacion() {
        return this.fechaActualizacion;
    }
    
    public void setFechaActualizacion(Date fechaActualizacion) {
        this.fechaActualizacion = fechaActualizacion;
    }




}
