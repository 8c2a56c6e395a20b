/*
 * Holds one department's data as a plain bean that Jackson maps to and from JSON, skipping unknown
 * properties and the ones named handler and hibernateLazyInitializer. The parent link is a bare
 * Integer id, while the project and manager are full objects. Reading a parent therefore needs a
 * lookup by codDepartamento done outside this class. Jackson builds instances through the public
 * no-argument constructor and the setters.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * A department. Departments form a tree through codDepartamentoPadre.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Departamento implements Serializable {

    // Boxed Integer with no default, so it stays null when a JSON payload omits it, and unboxing
    // it unchecked throws NullPointerException.
    private Integer codDepartamento;
    private Integer codDepartamentoMovil;
    // Holds a parent's codDepartamento as a number, not an object, so walking up the tree means
    // looking each parent up by that id.
    private Integer codDepartamentoPadre;
    private Proyecto proyecto;
    // Department manager.
    private Usuario usuario;
    private String nombreDepartamento;
    private String descDepartamento;
    // Bounds of the department in the nested set of the tree.
    private Integer leftDepartment;
    // In a nested set, a node's descendants are exactly the nodes whose bounds lie strictly inside
    // its own. With left 1 and right 6, a child at 2..3 is inside, and the descendant count is (6
    // - 1 - 1) / 2 = 2. These bounds and codDepartamentoPadre describe the same tree, so changing
    // one without the other makes them disagree.
    private Integer rightDepartment;
    private Date fechaActualizacion;
    private Boolean borrado;

    public Departamento() {
    }

    public Integer getCodDepartamento() {
        return this.codDepartamento;
    }

    public void setCodDepartamento(Integer codDepartamento) {
        this.codDepartamento = codDepartamento;
    }

    public Integer getCodDepartamentoMovil() {
        return this.codDepartamentoMovil;
    }

    public void setCodDepartamentoMovil(Integer codDepartamentoMovil) {
        this.codDepartamentoMovil = codDepartamentoMovil;
    }

    public Integer getCodDepartamentoPadre() {
        return this.codDepartamentoPadre;
    }

    public void setCodDepartamentoPadre(Integer codDepartamentoPadre) {
        this.codDepartamentoPadre = codDepartamentoPadre;
    }

    public Proyecto getProyecto() {
        return this.proyecto;
    }

    public void setProyecto(Proyecto proyecto) {
        this.proyecto = proyecto;
    }

    public Usuario getUsuario() {
        return this.usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public String getNombreDepartamento() {
        return this.nombreDepartamento;
    }

    public void setNombreDepartamento(String nombreDepartamento) {
        this.nombreDepartamento = nombreDepartamento;
    }

    public String getDescDepartamento() {
        return this.descDepartamento;
    }

    public void setDescDepartamento(String descDepartamento) {
        this.descDepartamento = descDepartamento;
    }

    public Integer getLeftDepartment() {
        return this.leftDepartment;
    }

    public void setLeftDepartment(Integer leftDepartment) {
        this.leftDepartment = leftDepartment;
    }

    public Integer getRightDepartment() {
        return this.rightDepartment;
    }

    public void setRightDepartment(Integer rightDepartment) {
        this.rightDepartment = rightDepartment;
    }

    // Returns the stored Date itself, and Date is mutable, so changing the returned object also
    // changes this department's timestamp.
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
}
