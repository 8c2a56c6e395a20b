/*
 * Holds one chat message as the server keeps it, read and written by Jackson. Unknown properties
 * and the proxy properties are skipped. Besides the text it keeps the room, the sender and the
 * platform.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * One message of a chat room, as stored by the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Chatroomhistory implements Serializable {

    // id is the server's key. codMsgMovil is the key of the message on the device; for a message
    // sent from here, it is how the server's copy is matched to the local row.
    private Long id;
    private Long codMsgMovil;
    // room and user are plain strings, not references to other entities, so this class is not
    // linked to any Usuario object.
    private String room;
    private String user;
    private String content;
    private String platform;
    // packetId is kept as the server sends it and is not checked here.
    private String packetId;
    // Date the message was written on the device. createdAt is the server's time.
    private Date date;
    private Date createdAt;

    public Chatroomhistory() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCodMsgMovil() {
        return this.codMsgMovil;
    }

    public void setCodMsgMovil(Long codMsgMovil) {
        this.codMsgMovil = codMsgMovil;
    }

    public String getRoom() {
        return this.room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getUser() {
        return this.user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPlatform() {
        return this.platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPacketId() {
        return this.packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
