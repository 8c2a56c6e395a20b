/*
 * Mutable JavaBean for a record linked to a CostesMedidas and a CostesProveedores, with nombre,
 * codigo and descripcion strings, two Dates (fecha and fechaActualizacion), a primitive borrado
 * flag and one raw Set. It has no logic: getters return stored references, setters replace them,
 * and no field is checked. Jackson writes every property, including the set's elements, except the
 * lazy-loading proxy properties excluded by the class annotation.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanlenix.epctrackerapp.rest.resource.IResource;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Lazy-loading proxy properties named handler and hibernateLazyInitializer are left out of the
 * JSON.
 */
@JsonIgnoreProperties({"handler", "hibernateLazyInitializer"})
public class CostesMaquinaria implements Serializable, IResource {

	private Integer id;
	// Starts as an empty HashSet, so a default-constructed instance returns an empty set rather
	// than null.
	private Set costesParteMaquinarias = new HashSet(0);
	private CostesMedidas costesMedidas;
	private CostesProveedores costesProveedores;
	private String nombre;
	private String codigo;
	private String descripcion;
	// A separate Date from fechaActualizacion; the seven-argument constructor sets this one but
	// leaves fechaActualizacion null.
	private Date fecha;
	// Primitive boolean, false by default.
	private boolean borrado;
	private Date fechaActualizacion;

	public CostesMaquinaria() {
	}

	// Seven-argument form: id and fechaActualizacion stay null and the set keeps its empty
	// default.
	public CostesMaquinaria(CostesMedidas costesMedidas,
			CostesProveedores costesProveedores, String nombre, String codigo,
			String descripcion, Date fecha, boolean borrado) {
		this.costesMedidas = costesMedidas;
		this.costesProveedores = costesProveedores;
		this.nombre = nombre;
		this.codigo = codigo;
		this.descripcion = descripcion;
		this.fecha = fecha;
		this.borrado = borrado;
	}

	// Also stores fechaActualizacion and the given set reference; passing null for the set leaves
	// getCostesParteMaquinarias returning null.
	public CostesMaquinaria(CostesMedidas costesMedidas,
			CostesProveedores costesProveedores, String nombre, String codigo,
			String descripcion, Date fecha, boolean borrado,
			Date fechaActualizacion, Set costesParteMaquinarias) {
		this.costesMedidas = costesMedidas;
		this.costesProveedores = costesProveedores;
		this.nombre = nombre;
		this.codigo = codigo;
		this.descripcion = descripcion;
		this.fecha = fecha;
		this.borrado = borrado;
		this.fechaActualizacion = fechaActualizacion;
		this.costesParteMaquinarias = costesParteMaquinarias;
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public CostesMedidas getCostesMedidas() {
		return this.costesMedidas;
	}

	public void setCostesMedidas(CostesMedidas costesMedidas) {
		this.costesMedidas = costesMedidas;
	}

	public CostesProveedores getCostesProveedores() {
		return this.costesProveedores;
	}

	public void setCostesProveedores(CostesProveedores costesProveedores) {
		this.costesProveedores = costesProveedores;
	}

	public String getNombre() {
		return this.nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getCodigo() {
		return this.codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getDescripcion() {
		return this.descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public Date getFecha() {
		return this.fecha;
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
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

	// Returns the stored set itself, so callers share and can modify it.
	public Set getCostesParteMaquinarias() {
		return this.costesParteMaquinarias;
	}

	public void setCostesParteMaquinarias(Set costesParteMaquinarias) {
		this.costesParteMaquinarias = costesParteMaquinarias;
	}

}
