/*
 * Describes a range of map tiles at one zoom level for a layer, given by capaId as a raw Integer,
 * and for a project held as an object. Jackson builds it from JSON through the setters, skipping
 * unknown properties.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * A custom map tile range of a project layer.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Tilespersonalizados implements Serializable {

    private Integer id;
    private Integer capaId;
    private Proyecto proyecto;
    private String tipo;
    // Zoom and the four bounds are primitive ints, so any of them missing from the JSON reads as 0
    // instead of null.
    private int zoom;
    // The setters store the values as given, with no check that minX is at most maxX or that minY
    // is at most maxY.
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    // A primitive boolean, so it is false when absent and never null, unlike the boxed borrado of
    // most entities here.
    private boolean borrado;
    // A mutable Date returned by reference.
    private Date fechaActualizacion;

    public Tilespersonalizados() {
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getCapaId() {
        return this.capaId;
    }

    public void setCapaId(Integer capaId) {
        this.capaId = capaId;
    }

    public Proyecto getProyecto() {
        return this.proyecto;
    }

    public void setProyecto(Proyecto proyecto) {
        this.proyecto = proyecto;
    }

    public String getTipo() {
        return this.tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public int getZoom() {
        return this.zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getMinX() {
        return this.minX;
    }

    public void setMinX(int minX) {
        this.minX = minX;
    }

    public int getMinY() {
        return this.minY;
    }

    public void setMinY(int minY) {
        this.minY = minY;
    }

    public int getMaxX() {
        return this.maxX;
    }

    public void setMaxX(int maxX) {
        this.maxX = maxX;
    }

    public int getMaxY() {
        return this.maxY;
    }

    public void setMaxY(int maxY) {
        this.maxY = maxY;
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
