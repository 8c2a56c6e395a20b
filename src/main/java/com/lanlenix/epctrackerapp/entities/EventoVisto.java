/*
 * Marks that a user saw an event, holding the event as the Integer idEvento and the user as the
 * Long idUser rather than as objects. A views counter and a datetime sit alongside, and Jackson
 * maps it from JSON through the setters.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * A record of a user having seen an event.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class EventoVisto implements Serializable {

    private Integer id;
    // A Long, while idEvento is an Integer, so the two ids cannot be swapped without a conversion.
    private Long codEventoMovil;
    private Integer idEvento;
    private Long idUser;
    private String device;
    // Boxed Integer that stays null until set, so incrementing it needs a null check first,
    // because null + 1 throws NullPointerException.
    private Integer views;
    private Date datetime;

    public EventoVisto() {
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Long getCodEventoMovil() {
        return this.codEventoMovil;
    }

    public void setCodEventoMovil(Long codEventoMovil) {
        this.codEventoMovil = codEventoMovil;
    }

    public Integer getIdEvento() {
        return this.idEvento;
    }

    public void setIdEvento(Integer idEvento) {
        this.idEvento = idEvento;
    }

    public Long getIdUser() {
        return this.idUser;
    }

    public void setIdUser(Long idUser) {
        this.idUser = idUser;
    }

    public String getDevice() {
        return this.device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public Integer getViews() {
        return this.views;
    }

    public void setViews(Integer views) {
        this.views = views;
    }

    public Date getDatetime() {
        return this.datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }
}
