/*
 * Mutable JavaBean for one record: two Long identifiers, links to other entity objects, a
 * reference to another Comentariosactividad, a raw Set comentariosactividads, three Date stamps,
 * the comentario text and two Boolean flags. It has no logic. Each getter returns the stored
 * reference, each setter replaces it, and nothing is validated, so calls can come in any order.
 * Jackson annotations decide which properties go to and come from JSON. Serializable lets Java
 * serialization write an instance, and that also walks every object it references.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanlenix.epctrackerapp.rest.resource.IResource;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Jackson skips properties named handler and hibernateLazyInitializer, which lazy-loading proxies
 * add, so writing a proxied instance does not try to serialize those proxy internals.
 */
@JsonIgnoreProperties({"handler", "hibernateLazyInitializer"})
public class Comentariosactividad implements Serializable, IResource {

	// No constructor sets this; it stays null until setCodComentario is called.
	private Long codComentario;
	// A second identifier that is also only set through its setter, so a fresh instance has it
	// null.
	private Long codComentarioMovil;
	private Etiquetadocumentosproyecto etiquetadocumentosproyecto;
	// Excluded from JSON in both directions. It starts as an empty HashSet, so a
	// default-constructed instance returns an empty set rather than null, unless the
	// twelve-argument constructor or the setter later stores null.
	@JsonIgnore
	private Set comentariosactividads = new HashSet(0);
	// Same type as the enclosing class and not ignored by Jackson, so JSON nests the referenced
	// comment with all its own visible fields; a chain of three linked comments nests three levels
	// deep.
	private Comentariosactividad comentariosactividad;
	private Usuario usuarioByCodUsuario;
	// Ignored by Jackson, so a value sent in JSON is never bound; only Java code through the
	// constructor or setter can fill it.
	@JsonIgnore
	private Documentomultimediaactividad documentomultimediaactividad;
	private Usuario usuarioByCodUsuarioResuelto;
	private Actividad actividad;
	private Date fechaRegistro;
	private String comentario;
	private Date fechaResuelto;
	// Boolean wrapper, so null is distinct from false; code doing if (getBorrado()) on a fresh
	// instance throws NullPointerException on unboxing.
	private Boolean borrado;
	private Date fechaActualizacion;
	private Boolean esHtml;

	public Comentariosactividad() {
	}

	// Sets twelve of the fifteen fields: codComentario, codComentarioMovil and
	// etiquetadocumentosproyecto stay null. Passing null for comentariosactividads replaces the
	// default empty set with null.
	public Comentariosactividad(Comentariosactividad comentariosactividad,
			Usuario usuarioByCodUsuario,
			Documentomultimediaactividad documentomultimediaactividad,
			Usuario usuarioByCodUsuarioResuelto, Actividad actividad,
			Date fechaRegistro, String comentario, Date fechaResuelto,
			Boolean borrado, Date fechaActualizacion,
			Boolean esHtml, Set comentariosactividads) {
		this.comentariosactividad = comentariosactividad;
		this.usuarioByCodUsuario = usuarioByCodUsuario;
		this.documentomultimediaactividad = documentomultimediaactividad;
		this.usuarioByCodUsuarioResuelto = usuarioByCodUsuarioResuelto;
		this.actividad = actividad;
		this.fechaRegistro = fechaRegistro;
		this.comentario = comentario;
		this.fechaResuelto = fechaResuelto;
		this.borrado = borrado;
		this.fechaActualizacion = fechaActualizacion;
		this.esHtml = esHtml;
		this.comentariosactividads = comentariosactividads;
	}

	// Only the two links are set; every other reference field is null, and the set keeps its
	// default empty HashSet.
	public Comentariosactividad(Usuario usuarioByCodUsuario,
			Actividad actividad) {
		this.usuarioByCodUsuario = usuarioByCodUsuario;
		this.actividad = actividad;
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

	public Comentariosactividad getComentariosactividad() {
		return this.comentariosactividad;
	}

	public void setComentariosactividad(
			Comentariosactividad comentariosactividad) {
		this.comentariosactividad = comentariosactividad;
	}

	public Usuario getUsuarioByCodUsuario() {
		return this.usuarioByCodUsuario;
	}

	public void setUsuarioByCodUsuario(Usuario usuarioByCodUsuario) {
		this.usuarioByCodUsuario = usuarioByCodUsuario;
	}

	public Documentomultimediaactividad getDocumentomultimediaactividad() {
		return this.documentomultimediaactividad;
	}

	public void setDocumentomultimediaactividad(
			Documentomultimediaactividad documentomultimediaactividad) {
		this.documentomultimediaactividad = documentomultimediaactividad;
	}

	public Usuario getUsuarioByCodUsuarioResuelto() {
		return this.usuarioByCodUsuarioResuelto;
	}

	public void setUsuarioByCodUsuarioResuelto(
			Usuario usuarioByCodUsuarioResuelto) {
		this.usuarioByCodUsuarioResuelto = usuarioByCodUsuarioResuelto;
	}

	public Actividad getActividad() {
		return this.actividad;
	}

	public void setActividad(Actividad actividad) {
		this.actividad = actividad;
	}

	public Date getFechaRegistro() {
		return this.fechaRegistro;
	}

	public void setFechaRegistro(Date fechaRegistro) {
		this.fechaRegistro = fechaRegistro;
	}

	public String getComentario() {
		return this.comentario;
	}

	public void setComentario(String comentario) {
		this.comentario = comentario;
	}

	public Date getFechaResuelto() {
		return this.fechaResuelto;
	}

	public void setFechaResuelto(Date fechaResuelto) {
		this.fechaResuelto = fechaResuelto;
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

	// Returns the stored set itself, so adding to or removing from the result changes this
	// object's contents.
	public Set getComentariosactividads() {
		return this.comentariosactividads;
	}

	// Replaces the reference rather than copying elements; null is accepted and then the getter
	// returns null.
	public void setComentariosactividads(Set comentariosactividads) {
		this.comentariosactividads = comentariosactividads;
	}

	public Etiquetadocumentosproyecto getEtiquetadocumentosproyecto() {
		return etiquetadocumentosproyecto;
	}

	public void setEtiquetadocumentosproyecto(
			Etiquetadocumentosproyecto etiquetadocumentosproyecto) {
		this.etiquetadocumentosproyecto = etiquetadocumentosproyecto;
	}

}
