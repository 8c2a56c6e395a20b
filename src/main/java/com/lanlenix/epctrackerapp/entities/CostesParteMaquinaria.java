/*
 * Mutable data holder for one machinery line of a CostesPartes: it links a CostesImputaciones, a
 * CostesMaquinaria and a CostesPartes, and records a quantity, start and end dates, morning and
 * afternoon start and end times as text, codigoAlbaran, a comment, pkz, a BigDecimal price, a
 * document path, a deleted flag and an update date. Nothing here validates or derives values. The
 * id and codIdMovil come only from their setters, because neither constructor takes them.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanlenix.epctrackerapp.rest.resource.IResource;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Jackson ignores the handler and hibernateLazyInitializer properties that Hibernate lazy proxies
 * add, so serializing a proxied instance yields only the declared fields.
 */
@JsonIgnoreProperties(value = {"handler", "hibernateLazyInitializer"})
public class CostesParteMaquinaria implements Serializable, IResource {

    // Kept apart from id and set only through setCodIdMovil; both default to null.
    private Integer codIdMovil;
    private Integer id;
    private CostesImputaciones costesImputaciones;
    private CostesMaquinaria costesMaquinaria;
    private CostesPartes costesPartes;
    // Boxed Integer, so an unset quantity is null rather than 0 and callers unboxing it must check
    // first.
    private Integer cantidad;
    private Date fechaInicio;
    private Date fechaFin;
    // The four time fields are free text; no format is parsed or enforced, and any string or null
    // is accepted.
    private String horaInicioManana;
    private String horaFinManana;
    private String horaInicioTarde;
    private String horaFinTarde;
    private String codigoAlbaran;
    private String comentario;
    private String pkz;
    // BigDecimal keeps the exact decimal price as given; it is null unless a constructor or
    // setPrecio supplies it.
    private BigDecimal precio;
    private String rutaDocumento;
    private boolean borrado;
    private Date fechaActualizacion;

    public CostesParteMaquinaria() {
    }

    // Leaves cantidad, both dates, the four times, codigoAlbaran, rutaDocumento and
    // fechaActualizacion null.
    public CostesParteMaquinaria(CostesImputaciones costesImputaciones, CostesMaquinaria costesMaquinaria, CostesPartes costesPartes, String comentario, String pkz, BigDecimal precio, boolean borrado) {
        this.costesImputaciones = costesImputaciones;
        this.costesMaquinaria = costesMaquinaria;
        this.costesPartes = costesPartes;
        this.comentario = comentario;
        this.pkz = pkz;
        this.precio = precio;
        this.borrado = borrado;
    }

    // Fills every field except id and codIdMovil, which still need their setters.
    public CostesParteMaquinaria(CostesImputaciones costesImputaciones, CostesMaquinaria costesMaquinaria, CostesPartes costesPartes, Integer cantidad, Date fechaInicio, Date fechaFin, String horaInicioManana, String horaFinManana, String horaInicioTarde, String horaFinTarde, String codigoAlbaran, String comentario, String pkz, BigDecimal precio, String rutaDocumento, boolean borrado, Date fechaActualizacion) {
        this.costesImputaciones = costesImputaciones;
        this.costesMaquinaria = costesMaquinaria;
        this.costesPartes = costesPartes;
        this.cantidad = cantidad;
        this.fechaInicio = fechaInicio;
        this.fechaFin = fechaFin;
        this.horaInicioManana = horaInicioManana;
        this.horaFinManana = horaFinManana;
        this.horaInicioTarde = horaInicioTarde;
        this.horaFinTarde = horaFinTarde;
        this.codigoAlbaran = codigoAlbaran;
        this.comentario = comentario;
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

    public CostesImputaciones getCostesImputaciones() {
        return this.costesImputaciones;
    }

    public void setCostesImputaciones(CostesImputaciones costesImputaciones) {
        this.costesImputaciones = costesImputaciones;
    }

    public CostesMaquinaria getCostesMaquinaria() {
        return this.costesMaquinaria;
    }

    public void setCostesMaquinaria(CostesMaquinaria costesMaquinaria) {
        this.costesMaquinaria = costesMaquinaria;
    }

    public CostesPartes getCostesPartes() {
        return this.costesPartes;
    }

    public void setCostesPartes(CostesPartes costesPartes) {
        this.costesPartes = costesPartes;
    }

    public Integer getCantidad() {
        return this.cantidad;
    }

    public void setCantidad(Integer cantidad) {
        this.cantidad = cantidad;
    }

    // Returns the stored Date object itself, so a change made to it by a caller also appears in
    // this instance.
    public Date getFechaInicio() {
        return this.fechaInicio;
    }

    public void setFechaInicio(Date fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public Date getFechaFin() {
        return this.fechaFin;
    }

    public void setFechaFin(Date fechaFin) {
        this.fechaFin = fechaFin;
    }

    public String getHoraInicioManana() {
        return this.horaInicioManana;
    }

    public void setHoraInicioManana(String horaInicioManana) {
        this.horaInicioManana = horaInicioManana;
    }

    public String getHoraFinManana() {
        return this.horaFinManana;
    }

    public void setHoraFinManana(String horaFinManana) {
        this.horaFinManana = horaFinManana;
    }

    public String getHoraInicioTarde() {
        return this.horaInicioTarde;
    }

    public void setHoraInicioTarde(String horaInicioTarde) {
        this.horaInicioTarde = horaInicioTarde;
    }

    public String getHoraFinTarde() {
        return this.horaFinTarde;
    }

    public void setHoraFinTarde(String horaFinTarde) {
        this.horaFinTarde = horaFinTarde;
    }

    public String getCodigoAlbaran() {
        return this.codigoAlbaran;
    }

    public void setCodigoAlbaran(String codigoAlbaran) {
        this.codigoAlbaran = codigoAlbaran;
    }

    public String getComentario() {
        return this.comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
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

    // The is prefix lets bean-style tools such as Jackson see this as property borrado; a
    // default-built instance reports false.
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

    // Returns null until setCodIdMovil has been called, whatever constructor built the instance.
    public Integer getCodIdMovil() {
        return codIdMovil;
    }

    public void setCodIdMovil(Integer codIdMovil) {
        this.codIdMovil = codIdMovil;
    }
}
