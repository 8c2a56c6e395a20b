/*
 * Mutable JavaBean pairing a Usuario with a CostesPartes, with two primitive boolean flags, two
 * Integer identifiers and a Date. It holds no logic beyond plain getters and setters, and Jackson
 * omits lazy-loading proxy properties when writing it.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanlenix.epctrackerapp.rest.resource.IResource;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties({"handler", "hibernateLazyInitializer"})
public class CostesFirmantesPartes implements Serializable, IResource {

	// Neither constructor sets codIdMovil or id, so both start null.
	private Integer codIdMovil;
	private Integer id;
	private Usuario usuario;
	private CostesPartes costesPartes;
	// Primitive boolean, so firmado and borrado default to false and can never be null; a
	// default-constructed instance reads as false for both.
	private boolean firmado;
	private boolean borrado;
	private Date fechaActualizacion;

	public CostesFirmantesPartes() {
	}

	// Leaves fechaActualizacion null and both identifiers unset.
	public CostesFirmantesPartes(Usuario usuario, CostesPartes costesPartes,
			boolean firmado, boolean borrado) {
		this.usuario = usuario;
		this.costesPartes = costesPartes;
		this.firmado = firmado;
		this.borrado = borrado;
	}

	// Same as the four-argument form but also stores fechaActualizacion.
	public CostesFirmantesPartes(Usuario usuario, CostesPartes costesPartes,
			boolean firmado, boolean borrado, Date fechaActualizacion) {
		this.usuario = usuario;
		this.costesPartes = costesPartes;
		this.firmado = firmado;
		this.borrado = borrado;
		this.fechaActualizacion = fechaActualizacion;
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Usuario getUsuario() {
		return this.usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public CostesPartes getCostesPartes() {
		return this.costesPartes;
	}

	public void setCostesPartes(CostesPartes costesPartes) {
		this.costesPartes = costesPartes;
	}

	public boolean isFirmado() {
		return this.firmado;
	}

	public void setFirmado(boolean firmado) {
		this.firmado = firmado;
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

	public Integer getCodIdMovil() {
		return codIdMovil;
	}

	public void setCodIdMovil(Integer codIdMovil) {
		this.codIdMovil = codIdMovil;
	}

}
