/*
 * Mutable data holder for a project measure record: a Proyecto reference, text units, type and
 * description, a deleted flag, an update date and three raw sets of related cost entries. Values
 * are only stored and returned through plain getters and setters, with no checks or derived
 * fields.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanlenix.epctrackerapp.rest.resource.IResource;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Jackson skips the handler and hibernateLazyInitializer properties that Hibernate lazy proxies
 * expose, so JSON for a proxied instance carries only this class's own fields.
 */
@JsonIgnoreProperties(value = {"handler", "hibernateLazyInitializer"})
public class CostesMedidas implements Serializable, IResource {

    // No constructor assigns the id; it stays null until setId is called.
    private Integer id;
    private Proyecto proyecto;
    private String unidades;
    private String tipo;
    private String descripcion;
    private boolean borrado;
    private Date fechaActualizacion;
    // The three sets start empty, not null, so a default-built instance can be iterated at once;
    // being raw Set types, their element types are not checked at compile time.
    private Set costesPersonals = new HashSet(0);
    private Set costesMaterialeses = new HashSet(0);
    private Set costesMaquinarias = new HashSet(0);

    public CostesMedidas() {
    }

    // Leaves id and fechaActualizacion null and the three sets empty.
    public CostesMedidas(Proyecto proyecto, String unidades, String tipo, String descripcion, boolean borrado) {
        this.proyecto = proyecto;
        this.unidades = unidades;
        this.tipo = tipo;
        this.descripcion = descripcion;
        this.borrado = borrado;
    }

    // Stores the passed sets as given, replacing the empty defaults, so a null argument leaves
    // that collection null.
    public CostesMedidas(Proyecto proyecto, String unidades, String tipo, String descripcion, boolean borrado, Date fechaActualizacion, Set costesPersonals, Set costesMaterialeses, Set costesMaquinarias) {
        this.proyecto = proyecto;
        this.unidades = unidades;
        this.tipo = tipo;
        this.descripcion = descripcion;
        this.borrado = borrado;
        this.fechaActualizacion = fechaActualizacion;
        this.costesPersonals = costesPersonals;
        this.costesMaterialeses = costesMaterialeses;
        this.costesMaquinarias = costesMaquinarias;
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Proyecto getProyecto() {
        return this.proyecto;
    }

    public void setProyecto(Proyecto proyecto) {
        this.proyecto = proyecto;
    }

    public String getUnidades() {
        return this.unidades;
    }

    public void setUnidades(String unidades) {
        this.unidades = unidades;
    }

    public String getTipo() {
        return this.tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getDescripcion() {
        return this.descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public boolean isBorrado() {
        return this.borrado;
    }

    public void setBorrado(boolean borrado) {
        this.borrado = borrado;
    }

    public Date getFechaActualizacion() {
        return this.fechaActualizacion;
    }

    public void setFechaActualizacion(Date fechaActualizacion) {
        this.fechaActualizacion = fechaActualizacion;
    }

    // Returns the held set itself, so adding to or removing from it changes this instance's
    // contents.
    public Set getCostesPersonals() {
        return this.costesPersonals;
    }

    public void setCostesPersonals(Set costesPersonals) {
        this.costesPersonals = costesPersonals;
    }

    public Set getCostesMaterialeses() {
        return this.costesMaterialeses;
    }

    public void setCostesMaterialeses(Set costesMaterialeses) {
        this.costesMaterialeses = costesMaterialeses;
    }

    public Set getCostesMaquinarias() {
        return this.costesMaquinarias;
    }

    public void setCostesMaquinarias(Set costesMaquinarias) {
        this.costesMaquinarias = costesMaquinarias;
    }
}
