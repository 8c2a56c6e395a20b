/*
 * Mutable JavaBean for one record: two Long identifiers, a Long codComentarioPrevio, links to an
 * Incidencia, two Usuario objects, an Etiquetadocumentosproyecto and a
 * Documentomultimediaincidencia, three Date stamps, the comentario text and two Boolean flags.
 * There is no logic: getters return stored references and setters overwrite them with no checks.
 * Jackson annotations control the JSON form, and Serializable lets Java serialization write the
 * instance along with the objects it references.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanlenix.epctrackerapp.rest.resource.IResource;

import java.io.Serializable;
import java.util.Date;

/**
 * Lazy-loading proxy properties named handler and hibernateLazyInitializer are left out when
 * Jackson writes an instance.
 */
@JsonIgnoreProperties({"handler", "hibernateLazyInitializer"})
public class Comentariosincidencia implements Serializable, IResource {

	// Neither constructor assigns this or codComentarioMovil, so both are null until their setters
	// run.
	private Long codComentario;
	private Long codComentarioMovil;
	// Not set by any constructor; only setEtiquetadocumentosproyecto fills it.
	private Etiquetadocumentosproyecto etiquetadocumentosproyecto;
	private Incidencia incidencia;
	private String comentario;
	private Date fechaRegistro;
	private Usuario usuarioByCodUsuario;
	// Left out of JSON both ways, so clients neither see nor can set it; only Java code assigns
	// it.
	@JsonIgnore
	private Documentomultimediaincidencia documentomultimediaincidencia;
	private Usuario usuarioByCodUsuarioResuelto;
	private Date fechaResuelto;
	// Holds a plain number, not an object, so JSON writes just that value and no related record is
	// reached through it.
	private Long codComentarioPrevio;
	// Wrapper type: null, true and false are three distinct states, and unboxing a null value
	// throws NullPointerException.
	private Boolean borrado;
	private Date fechaActualizacion;
	private Boolean esHtml;

	public Comentariosincidencia() {
	}

	// Sets only incidencia, comentario and fechaRegistro. Both Usuario links, the other dates,
	// codComentarioPrevio and both flags stay null.
	public Comentariosincidencia(Incidencia incidencia, String comentario,
			Date fechaRegistro) {
		this.incidencia = incidencia;
		this.comentario = comentario;
		this.fechaRegistro = fechaRegistro;
	}

	// Eleven-argument form. codComentario, codComentarioMovil and etiquetadocumentosproyecto are
	// still left null.
	public Comentariosincidencia(Usuario usuarioByCodUsuario,
			Documentomultimediaincidencia documentomultimediaincidencia,
			Usuario usuarioByCodUsuarioResuelto, Incidencia incidencia,
			String comentario, Date fechaRegistro, Date fechaResuelto,
			Long codComentarioPrevio, Boolean borrado, Date fechaActualizacion,
			Boolean esHtml) {
		this.usuarioByCodUsuario = usuarioByCodUsuario;
		this.documentomultimediaincidencia = documentomultimediaincidencia;
		this.usuarioByCodUsuarioResuelto = usuarioByCodUsuarioResuelto;
		this.incidencia = incidencia;
		this.comentario = comentario;
		this.fechaRegistro = fechaRegistro;
		this.fechaResuelto = fechaResuelto;
		this.codComentarioPrevio = codComentarioPrevio;
		// Arguments are stored as given, including null for the Boolean flags.
		this.borrado = borrado;
		this.fechaActualizacion = fechaActualizacion;
		this.esHtml = esHtml;
	}

	public Long getCodComentario() {
		return this.codComentario;
	}

	public void setCodComentario(Long codComentario) {
		this.codComentario = codComentario;
	}
	
	public Long getCodComentarioMovil() {
		return codComentarioMovil;
	}

	public void setCodComentarioMovil(Long codComentarioMovil) {
		this.codComentarioMovil = codComentarioMovil;
	}

	public Usuario getUsuarioByCodUsuario() {
		return this.usuarioByCodUsuario;
	}

	public void setUsuarioByCodUsuario(Usuario usuarioByCodUsuario) {
		this.usuarioByCodUsuario = usuarioByCodUsuario;
	}

	public Documentomultimediaincidencia getDocumentomultimediaincidencia() {
		return this.documentomultimediaincidencia;
	}

	public void setDocumentomultimediaincidencia(
			Documentomultimediaincidencia documentomultimediaincidencia) {
		this.documentomultimediaincidencia = documentomultimediaincidencia;
	}

	public Usuario getUsuarioByCodUsuarioResuelto() {
		return this.usuarioByCodUsuarioResuelto;
	}

	public void setUsuarioByCodUsuarioResuelto(
			Usuario usuarioByCodUsuarioResuelto) {
		this.usuarioByCodUsuarioResuelto = usuarioByCodUsuarioResuelto;
	}

	public Incidencia getIncidencia() {
		return this.incidencia;
	}

	public void setIncidencia(Incidencia incidencia) {
		this.incidencia = incidencia;
	}

	public String getComentario() {
		return this.comentario;
	}

	public void setComentario(String comentario) {
		this.comentario = comentario;
	}

	public Date getFechaRegistro() {
		return this.fechaRegistro;
	}

	public void setFechaRegistro(Date fechaRegistro) {
		this.fechaRegistro = fechaRegistro;
	}

	public Date getFechaResuelto() {
		return this.fechaResuelto;
	}

	public void setFechaResuelto(Date fechaResuelto) {
		this.fechaResuelto = fechaResuelto;
	}

	public Long getCodComentarioPrevio() {
		return this.codComentarioPrevio;
	}

	public void setCodComentarioPrevio(Long codComentarioPrevio) {
		this.codComentarioPrevio = codComentarioPrevio;
	}

	public Boolean getBorrado() {
		return this.borrado;
	}

	public void setBorrado(Boolean borrado) {
		this.borrado = borrado;
	}

	public Date getFechaActualizacion() {
		return this.fechaActualizacion;
	}

	public void setFechaActualizacion(Date fechaActualizacion) {
		this.fechaActualizacion = fechaActualizacion;
	}

	public Boolean getEsHtml() {
		return this.esHtml;
	}

	public void setEsHtml(Boolean esHtml) {
		this.esHtml = esHtml;
	}

	public Etiquetadocumentosproyecto getEtiquetadocumentosproyecto() {
		return etiquetadocumentosproyecto;
	}

	public void setEtiquetadocumentosproyecto(
			Etiquetadocumentosproyecto etiquetadocumentosproyecto) {
		this.etiquetadocumentosproyecto = etiquetadocumentosproyecto;
	}
}
