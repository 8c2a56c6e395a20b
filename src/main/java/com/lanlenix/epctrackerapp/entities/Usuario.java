/*
 * Carries a user's account and profile data as a JSON-mapped bean, with the department and
 * jerarquia as nested objects. Jackson writes and reads it through the getters and setters.
 * ignoreUnknown lets JSON holding properties this class lacks load without failing. Java
 * serialization also walks into the nested Departamento, whose own usuario field can point to a
 * user.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * An application user. The logged user is kept as JSON in the preferences and read back
 * through this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"handler", "hibernateLazyInitializer"})
public class Usuario implements Serializable {

    // Boxed Long that is null until set, and equals against an Integer id is false even for the
    // same number.
    private Long idUsuario;
    private String username;
    // Sent by the server as base64.
    private byte[] clave;
    private String nombre;
    private String apellidos;
    private String email;
    private String telefono;
    private Departamento departamento;
    private Jerarquia jerarquia;
    // Both dates are mutable Date objects returned by reference.
    private Date fechaRegistro;
    private Date fechaUltimaSesion;
    // Profile thumbnail URI, filled on the device.
    private String imagenPerfil;

    public Usuario() {
    }

    public Long getIdUsuario() {
        return this.idUsuario;
    }

    public void setIdUsuario(Long idUsuario) {
        this.idUsuario = idUsuario;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    // Jackson decodes the base64 text into raw bytes here and encodes them back on write. The
    // getter returns the array itself, so changing it changes this user.
    public byte[] getClave() {
        return this.clave;
    }

    public void setClave(byte[] clave) {
        this.clave = clave;
    }

    public String getNombre() {
        return this.nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getApellidos() {
        return this.apellidos;
    }

    public void setApellidos(String apellidos) {
        this.apellidos = apellidos;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelefono() {
        return this.telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public Departamento getDepartamento() {
        return this.departamento;
    }

    public void setDepartamento(Departamento departamento) {
        this.departamento = departamento;
    }

    public Jerarquia getJerarquia() {
        return this.jerarquia;
    }

    public void setJerarquia(Jerarquia jerarquia) {
        this.jerarquia = jerarquia;
    }

    public Date getFechaRegistro() {
        return this.fechaRegistro;
    }

    public void setFechaRegistro(Date fechaRegistro) {
        this.fechaRegistro = fechaRegistro;
    }

    public Date getFechaUltimaSesion() {
        return this.fechaUltimaSesion;
    }

    public void setFechaUltimaSesion(Date fechaUltimaSesion) {
        this.fechaUltimaSesion = fechaUltimaSesion;
    }

    // As an ordinary property, the thumbnail is written into the stored JSON and read back with
    // the rest of the user.
    public String getImagenPerfil() {
        return this.imagenPerfil;
    }

    public void setImagenPerfil(String imagenPerfil) {
        this.imagenPerfil = imagenPerfil;
    }
}
