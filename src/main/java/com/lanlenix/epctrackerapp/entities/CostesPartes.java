/*
 * Mutable data holder for a parte header: a Departamento, Usuario and Proyecto, a date, signed,
 * finished and deleted flags, an update date, and four raw sets of related entries, one each for
 * machinery, personnel, resource and signer lines. The sets are initialised empty and only ever
 * swapped or returned by reference. No method checks or ties the flags together.
 */
package com.lanlenix.epctrackerapp.entities;

import com.lanlenix.epctrackerapp.rest.resource.IResource;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Unlike the line types, this class carries no Jackson annotation.
 */
public class CostesPartes implements Serializable, IResource {

    /**
     * Separate from id; no constructor sets either, so both stay null until their setters run.
     */
    private Integer codIdMovil;
    private Integer id;
    private Departamento departamento;
    private Usuario usuario;
    private Proyecto proyecto;
    private Date fecha;
    /**
     * The firmado and finalizado flags are independent booleans; nothing here forces one to follow
     * from the other, and both default to false.
     */
    private boolean firmado;
    private boolean finalizado;
    private Date fechaActualizacion;
    private boolean borrado;
    /**
     * All four sets start empty, so a default-built header can be iterated safely; the raw Set
     * type leaves element types unchecked.
     */
    private Set costesParteMaquinarias = new HashSet(0);
    private Set costesPartePersonals = new HashSet(0);
    private Set costesParteRecursoses = new HashSet(0);
    private Set costesFirmantesParteses = new HashSet(0);

    public CostesPartes() {
    }

    /**
     * Leaves fechaActualizacion null and keeps the four sets empty.
     */
    public CostesPartes(Departamento departamento, Usuario usuario, Proyecto proyecto, Date fecha, boolean firmado, boolean finalizado, boolean borrado) {
        this.departamento = departamento;
        this.usuario = usuario;
        this.proyecto = proyecto;
        this.fecha = fecha;
        this.firmado = firmado;
        this.finalizado = finalizado;
        this.borrado = borrado;
    }

    /**
     * Stores the given sets as they are, so passing null replaces an empty default with null.
     */
    public CostesPartes(Departamento departamento, Usuario usuario, Proyecto proyecto, Date fecha, boolean firmado, boolean finalizado, Date fechaActualizacion, boolean borrado, Set costesParteMaquinarias, Set costesPartePersonals, Set costesParteRecursoses, Set costesFirmantesParteses) {
        this.departamento = departamento;
        this.usuario = usuario;
        this.proyecto = proyecto;
        this.fecha = fecha;
        this.firmado = firmado;
        this.finalizado = finalizado;
        this.fechaActualizacion = fechaActualizacion;
        this.borrado = borrado;
        this.costesParteMaquinarias = costesParteMaquinarias;
        this.costesPartePersonals = costesPartePersonals;
        this.costesParteRecursoses = costesParteRecursoses;
        this.costesFirmantesParteses = costesFirmantesParteses;
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Departamento getDepartamento() {
        return this.departamento;
    }

    public void setDepartamento(Departamento departamento) {
        this.departamento = departamento;
    }

    public Usuario getUsuario() {
        return this.usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public Proyecto getProyecto() {
        return this.proyecto;
    }

    public void setProyecto(Proyecto proyecto) {
        this.proyecto = proyecto;
    }

    public Date getFecha() {
        return this.fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public boolean isFirmado() {
        return this.firmado;
    }

    public void setFirmado(boolean firmado) {
        this.firmado = firmado;
    }

    public boolean isFinalizado() {
        return this.finalizado;
    }

    public void setFinalizado(boolean finalizado) {
        this.finalizado = finalizado;
    }

    public Date getFechaActualizacion() {
        return this.fechaActualizacion;
    }

    public void setFechaActualizacion(Date fechaActualizacion) {
        this.fechaActualizacion = fechaActualizacion;
    }

    public boolean isBorrado() {
        return this.borrado;
    }

    public void setBorrado(boolean borrado) {
        this.borrado = borrado;
    }

    /**
     * Returns the live set, so callers that add or remove entries change this header's collection
     * directly.
     */
    public Set getCostesParteMaquinarias() {
        return this.costesParteMaquinarias;
    }

    public void setCostesParteMaquinarias(Set costesParteMaquinarias) {
        this.costesParteMaquinarias = costesParteMaquinarias;
    }

    public Set getCostesPartePersonals() {
        return this.costesPartePersonals;
    }

    public void setCostesPartePersonals(Set costesPartePersonals) {
        this.costesPartePersonals = costesPartePersonals;
    }

    public Set getCostesParteRecursoses() {
        return this.costesParteRecursoses;
    }

    public void setCostesParteRecursoses(Set costesParteRecursoses) {
        this.costesParteRecursoses = costesParteRecursoses;
    }

    public Set getCostesFirmantesParteses() {
        return this.costesFirmantesParteses;
    }

    public void setCostesFirmantesParteses(Set costesFirmantesParteses) {
        this.costesFirmantesParteses = costesFirmantesParteses;
    }

    /**
     * Null unless setCodIdMovil has been called.
     */
    public Integer getCodIdMovil() {
        return codIdMovil;
    }

    public void setCodIdMovil(Integer codIdMovil) {
        this.codIdMovil = codIdMovil;
    }
}
