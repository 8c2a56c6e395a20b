/*
 * Holds one supplier of a project's cost control, read and written by Jackson. Unknown properties
 * and the proxy properties are skipped. It belongs to one project through the proyecto reference.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanlenix.epctrackerapp.rest.resource.IResource;

import java.io.Serializable;
import java.util.Date;

/**
 * A supplier of a project's cost control.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class CostesProveedores implements Serializable, IResource {

    private Integer id;
    // proyecto is usually a bare reference that carries only its key; it is null if the JSON
    // leaves it out.
    private Proyecto proyecto;
    private String nombre;
    // cif and codigo are kept as received; nothing here checks their format.
    private String cif;
    private String codigo;
    private Date fecha;
    // This is a primitive, so a missing "usaMateriales" is read as false. Jackson names the
    // property from the isUsaMateriales getter.
    private boolean usaMateriales;
    // Likewise, a missing "borrado" means not deleted.
    private boolean borrado;
    private Date fechaActualizacion;

    public CostesProveedores() {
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

    public String getNombre() {
        return this.nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getCif() {
        return this.cif;
    }

    public void setCif(String cif) {
        this.cif = cif;
    }

    public String getCodigo() {
        return this.codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public Date getFecha() {
        return this.fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public boolean isUsaMateriales() {
        return this.usaMateriales;
    }

    public void setUsaMateriales(boolean usaMateriales) {
        this.usaMateriales = usaMateriales;
    }

    public boolean isBorrado() {
        return this.borrado;
    }

    public void setBorrado(boolean borrado) {
        this.borrado = borrado;
    }

    // Null when the server leaves out the date of the last update.
    public Date getFechaActualizacion() {
        return this.fechaActualizacion;
    }

    public void setFechaActualizacion(Date fechaActualizacion) {
        this.fechaActualizacion = fechaActualizacion;
    }
}
