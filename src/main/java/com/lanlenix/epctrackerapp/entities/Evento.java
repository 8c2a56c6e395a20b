/*
 * Records one server-side event as flat values. The entity is named by type and idType, the action
 * by action and idAction, and the user only by a raw idUser, so no related objects come with it.
 * Jackson fills it from JSON through the setters.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * An event logged by the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Evento implements Serializable {

    // Integer id, the same type as EventoVisto.idEvento, so the two compare directly with equals.
    private Integer id;
    private String type;
    // Id of the entity the event is about. type names that entity.
    private Long idType;
    private String action;
    private Integer idAction;
    private String device;
    // A Long, so equals against an Integer id is false even for the same number.
    private Long idUser;
    // A mutable Date returned by reference, so copy it before changing it.
    private Date datetime;

    public Evento() {
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getIdType() {
        return this.idType;
    }

    public void setIdType(Long idType) {
        this.idType = idType;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Integer getIdAction() {
        return this.idAction;
    }

    public void setIdAction(Integer idAction) {
        this.idAction = idAction;
    }

    public String getDevice() {
        return this.device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public Long getIdUser() {
        return this.idUser;
    }

    public void setIdUser(Long idUser) {
        this.idUser = idUser;
    }

    public Date getDatetime() {
        return this.datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }
}
