/*
 * Holds one personnel resource of a project's cost control, read and written by Jackson. Unknown
 * properties and the proxy properties are skipped. It points to a measure unit and a supplier.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanlenix.epctrackerapp.rest.resource.IResource;

import java.io.Serializable;
import java.util.Date;

/**
 * A personnel resource that work orders can charge.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class CostesPersonal implements Serializable, IResource {

    private Integer id;
    // Both references are null if the JSON leaves them out. A supplier reference then carries
    // whatever fields the server sends for it.
    private CostesMedidas costesMedidas;
    private CostesProveedores costesProveedores;
    private String nombre;
    private String codigo;
    private String descripcion;
    // tipo is free text; nothing here limits its values.
    private String tipo;
    // This is a primitive int, so a missing "cantidad" becomes 0 and an empty quantity cannot be
    // told from zero. A JSON number that is too large for an int makes Jackson fail rather than
    // wrap it.
    private int cantidad;
    // fecha is a separate field from fechaActualizacion, the last-update date below. How both
    // Dates are read depends on the ObjectMapper that handles this class.
    private Date fecha;
    // A missing "borrado" is read as false, so such an entry counts as not deleted.
    private boolean borrado;
    private Date fechaActualizacion;

    public CostesPersonal() {
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public CostesMedidas getCostesMedidas() {
        return this.costesMedidas;
    }

    public void setCostesMedidas(CostesMedidas costesMedidas) {
        this.costesMedidas = costesMedidas;
    }

    public CostesProveedores getCostesProveedores() {
        return this.costesProveedores;
    }

    public void setCostesProveedores(CostesProveedores costesProveedores) {
        this.costesProveedores = costesProveedores;
    }

    public String getNombre() {
        return this.nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getCodigo() {
        return this.codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDescripcion() {
        return this.descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getTipo() {
        return this.tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    // Returns 0 both when the quantity is zero and when it was never sent.
    public int getCantidad() {
        return this.cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }

    public Date getFecha() {
        return this.fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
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
}
