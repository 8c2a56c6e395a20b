/*
 * Mutable data holder for one personnel line of a CostesPartes: it links a CostesImputaciones, a
 * CostesPersonal and a CostesPartes, and records a quantity, start and end dates, morning and
 * afternoon start and end times as text, a comment, pkz, a BigDecimal price, a document path,
 * codigoAlbaran, a deleted flag and an update date. Values pass through getters and setters
 * unchanged. The two constructors fill different field sets, and id and codIdMovil are only ever
 * assigned by their setters.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanlenix.epctrackerapp.rest.resource.IResource;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Jackson ignores the handler and hibernateLazyInitializer properties of Hibernate lazy proxies,
 * so a proxied instance serializes with only its declared fields.
 */
@JsonIgnoreProperties(value = {"handler", "hibernateLazyInitializer"})
public class CostesPartePersonal implements Serializable, IResource {

    // Separate from id and never set by a constructor; it stays null until setCodIdMovil.
    private Integer codIdMovil;
    private Integer id;
    private CostesImputaciones costesImputaciones;
    private CostesPersonal costesPersonal;
    private CostesPartes costesPartes;
    // Boxed Integer, so a missing quantity is null, not 0; unboxing it without a check throws
    // NullPointerException.
    private Integer cantidad;
    private Date fechaInicio;
    private Date fechaFin;
    // Times are held as plain strings; no format or ordering between start and end is checked.
    private String horaInicioManana;
    private String horaFinManana;
    private String horaInicioTarde;
    private String horaFinTarde;
    private String comentario;
    private String pkz;
    private BigDecimal precio;
    private String rutaDocumento;
    private boolean borrado;
    private Date fechaActualizacion;
    // Assigned by the short constructor and by setCodigoAlbaran only; the full constructor has no
    // parameter for it, so it stays null there.
    private String codigoAlbaran;

    public CostesPartePersonal() {
    }

    // Sets codigoAlbaran but leaves cantidad, the dates, the four times, rutaDocumento and
    // fechaActualizacion null.
    public CostesPartePersonal(CostesImputaciones costesImputaciones, CostesPersonal costesPersonal, CostesPartes costesPartes, String codigoAlbaran, String comentario, String pkz, BigDecimal precio, boolean borrado) {
        this.costesImputaciones = costesImputaciones;
        this.costesPersonal = costesPersonal;
        this.costesPartes = costesPartes;
        this.codigoAlbaran = codigoAlbaran;
        this.comentario = comentario;
        this.pkz = pkz;
        this.precio = precio;
        this.borrado = borrado;
    }

    // Fills the dates, times, quantity and document path, but not codigoAlbaran, id or codIdMovil;
    // set those afterwards when needed.
    public CostesPartePersonal(CostesImputaciones costesImputaciones, CostesPersonal costesPersonal, CostesPartes costesPartes, Integer cantidad, Date fechaInicio, Date fechaFin, String horaInicioManana, String horaFinManana, String horaInicioTarde, String horaFinTarde, String comentario, String pkz, BigDecimal precio, String rutaDocumento, boolean borrado, Date fechaActualizacion) {
        this.costesImputaciones = costesImputaciones;
        this.costesPersonal = costesPersonal;
        this.costesPartes = costesPartes;
        this.cantidad = cantidad;
        this.fechaInicio = fechaInicio;
        this.fechaFin = fechaFin;
        this.horaInicioManana = horaInicioManana;
        this.horaFinManana = horaFinManana;
        this.horaInicioTarde = horaInicioTarde;
        this.horaFinTarde = horaFinTarde;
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

    public CostesPersonal getCostesPersonal() {
        return this.costesPersonal;
    }

    public void setCostesPersonal(CostesPersonal costesPersonal) {
        this.costesPersonal = costesPersonal;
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

    // Hands back the stored Date itself, so changes a caller makes to it also alter this instance.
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

    // Returns the exact BigDecimal last stored, or null if none was given.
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

    // With the is prefix, bean-style tools such as Jackson read this as property borrado; it is
    // false until set.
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

    // Null unless setCodIdMovil was called, since neither constructor touches it.
    public Integer getCodIdMovil() {
        return codIdMovil;
    }

    public void setCodIdMovil(Integer codIdMovil) {
        this.codIdMovil = codIdMovil;
    }
}
