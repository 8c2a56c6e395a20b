/*
 * Pairs an activity with a progress percentage under a ProgresoactividadId key object. Values pass
 * through the getters and setters unchanged.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties({"handler", "hibernateLazyInitializer"})
public class Progresoactividad  implements java.io.Serializable {


     private ProgresoactividadId id;
     private Actividad actividad;
     // Primitive int, so it reads 0 rather than null after the no-argument constructor; no range
     // is enforced, so values such as -5 or 150 are stored as given.
     private int porcentajeAvance;

    public Progresoactividad() {
    }

    // Sets all three fields at once; id and actividad may be null, since nothing checks them.
    public Progresoactividad(ProgresoactividadId id, Actividad actividad, int porcentajeAvance) {
       this.id = id;
       this.actividad = actividad;
       this.porcentajeAvance = porcentajeAvance;
    }
   
    public ProgresoactividadId getId() {
        return this.id;
    }
    
    public void setId(ProgresoactividadId id) {
        this.id = id;
    }
    public Actividad getActividad() {
        return this.actividad;
    }
    
    public void setActividad(Actividad actividad) {
        this.actividad = actividad;
    }
    public int getPorcentajeAvance() {
        return this.porcentajeAvance;
    }
    
    public void setPorcentajeAvance(int porcentajeAvance) {
        this.porcentajeAvance = porcentajeAvance;
    }




}
