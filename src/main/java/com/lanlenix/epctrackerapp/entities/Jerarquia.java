/*
 * Describes one hierarchy entry identified by the puesto string, with an optional description and
 * two related collections that are kept out of JSON. Nothing is computed; each getter returns
 * exactly what its setter or constructor stored.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashSet;
import java.util.Set;

@JsonIgnoreProperties({"handler", "hibernateLazyInitializer"})
public class Jerarquia  implements java.io.Serializable {


     // Assigned only by the argument constructors or setPuesto; it is null after the no-argument
     // constructor.
     private String puesto;
     private String descripcion;
      @JsonIgnore
     private Set participanteproyectos = new HashSet(0);
     @JsonIgnore
     private Set usuarios = new HashSet(0);

    public Jerarquia() {
    }

	
    public Jerarquia(String puesto) {
        this.puesto = puesto;
    }
    // The given sets are stored by reference and replace the empty defaults; a null argument makes
    // the matching getter return null.
    public Jerarquia(String puesto, String descripcion, Set participanteproyectos, Set usuarios) {
       this.puesto = puesto;
       this.descripcion = descripcion;
       this.participanteproyectos = participanteproyectos;
       this.usuarios = usuarios;
    }
   
    public String getPuesto() {
        return this.puesto;
    }
    
    public void setPuesto(String puesto) {
        this.puesto = puesto;
    }
    public String getDescripcion() {
        return this.descripcion;
    }
    
    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
    public Set getParticipanteproyectos() {
        return this.participanteproyectos;
    }
    
    public void setParticipanteproyectos(Set participanteproyectos) {
        this.participanteproyectos = participanteproyectos;
    }
    public Set getUsuarios() {
        return this.usuarios;
    }
    
    public void setUsuarios(Set usuarios) {
        this.usuarios = usuarios;
    }




}
