/*
 * Mutable data holder for one materials line of a CostesPartes: it links a CostesProveedores, a
 * CostesImputaciones, a CostesMateriales and a CostesPartes, and stores a quantity, codigoAlbaran,
 * a destination text, pkz, a BigDecimal price, a document path, a deleted flag and an update date.
 * Values are stored and returned unchanged, and id and codIdMovil come only from their setters.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanlenix.epctrackerapp.rest.resource.IResource;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Jackson skips the handler and hibernateLazyInitializer properties of Hibernate lazy proxies,
 * keeping them out of this type's JSON.
 */
@JsonIgnoreProperties(value = {"handler", "hibernateLazyInitializer"})
public class CostesParteRecursos implements Serializable, IResource {

    private Integer codIdMovil;
    private Integer id;
    private CostesProveedores costesProveedores;
    private CostesImputaciones costesImputaciones;
    private CostesMateriales costesMateriales;
    private CostesPartes costesPartes;
    // Primitive int, unlike the boxed quantity in the other parte line types, so it defaults to 0
    // and can never be null.
    private int cantidad;
    private String codigoAlbaran;
    private String destino;
    private String pkz;
    private BigDecimal precio;
    private String rutaDocumento;
    private boolean borrado;
    private Date fechaActualizacion;

    public CostesParteRecursos() {
    }

    // Leaves codigoAlbaran, rutaDocumento and fechaActualizacion null; id and codIdMovil also stay
    // null.
    public CostesParteRecursos(CostesProveedores costesProveedores, CostesImputaciones costesImputaciones, CostesMateriales costesMateriales, CostesPartes costesPartes, int cantidad, String destino, String pkz, BigDecimal precio, boolean borrado) {
        this.costesProveedores = costesProveedores;
        this.costesImputaciones = costesImputaciones;
        this.costesMateriales = costesMateriales;
        this.costesPartes = costesPartes;
        this.cantidad = cantidad;
        this.destino = destino;
        this.pkz = pkz;
        this.precio = precio;
        this.borrado = borrado;
    }

    // Sets every field except id and codIdMovil.
    public CostesParteRecursos(CostesProveedores costesProveedores, CostesImputaciones costesImputaciones, CostesMateriales costesMateriales, CostesPartes costesPartes, int cantidad, String codigoAlbaran, String destino, String pkz, BigDecimal precio, String rutaDocumento, boolean borrado, Date fechaActualizacion) {
        this.costesProveedores = costesProveedores;
        this.costesImputaciones = costesImputaciones;
        this.costesMateriales = costesMateriales;
        this.costesPartes = costesPartes;
        this.cantidad = cantidad;
        this.codigoAlbaran = codigoAlbaran;
        this.destino = destino;
        this.pkz = pkz;
        this.precio = precio;
        this.rutaDocumento = rutaDocumento;
        this.borrado = borrado;
        this.fechaActualizacion = fechaActualizacion;
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public CostesProveedores getCostesProveedores() {
        return this.costesProveedores;
    }

    public void setCostesProveedores(CostesProveedores costesProveedores) {
        this.costesProveedores = costesProveedores;
    }

    public CostesImputaciones getCostesImputaciones() {
        return this.costesImputaciones;
    }

    public void setCostesImputaciones(CostesImputaciones costesImputaciones) {
        this.costesImputaciones = costesImputaciones;
    }

    public CostesMateriales getCostesMateriales() {
        return this.costesMateriales;
    }

    public void setCostesMateriales(CostesMateriales costesMateriales) {
        this.costesMateriales = costesMateriales;
    }

    public CostesPartes getCostesPartes() {
        return this.costesPartes;
    }

    public void setCostesPartes(CostesPartes costesPartes) {
        this.costesPartes = costesPartes;
    }

    // Always returns a number; a default-built instance returns 0 rather than null.
    public int getCantidad() {
        return this.cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }

    public String getCodigoAlbaran() {
        return this.codigoAlbaran;
    }

    public void setCodigoAlbaran(String codigoAlbaran) {
        this.codigoAlbaran = codigoAlbaran;
    }

    public String getDestino() {
        return this.destino;
    }

    public void setDestino(String destino) {
        this.destino = destino;
    }

    public String getPkz() {
        return this.pkz;
    }

    public void setPkz(String pkz) {
        this.pkz = pkz;
    }

    public BigDecimal getPrecio() {
        return this.precio;
    }

    public void setPrecio(BigDecimal precio) {
        this.precio = precio;
    }

    public String getRutaDocumento() {
        return this.rutaDocumento;
    }

    public void setRutaDocumento(String rutaDocumento) {
        this.rutaDocumento = rutaDocumento;
    }

    public boolean isBorrado() {
        return this.borrado;
    }

    public void setBorrado(boolean borrado) {
        this.borrado = borrado;
    }

    // Returns the stored Date object itself, so mutating it changes this instance too.
    public Date getFechaActualizacion() {
        return this.fechaActualizacion;
    }

    public void setFechaActualizacion(Date fechaActualizacion) {
        this.fechaActualizacion = fechaActualizacion;
    }

    // Null until setCodIdMovil is called, as neither constructor sets it.
    public Integer getCodIdMovil() {
        return codIdMovil;
    }

    public void setCodIdMovil(Integer codIdMovil) {
        this.codIdMovil = codIdMovil;
    }
}
