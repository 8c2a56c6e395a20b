/*
 * Mutable JavaBean for a record linked to a CostesMedidas and a Proyecto, with nombre, codigo and
 * descripcion strings, an int cantidad, a primitive borrado flag, a Date and one raw Set. Getters
 * return stored values and setters overwrite them with no checks, so any call order works. Jackson
 * writes every property except the lazy-loading proxy ones named in the class annotation.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanlenix.epctrackerapp.rest.resource.IResource;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@JsonIgnoreProperties({"handler", "hibernateLazyInitializer"})
public class CostesMateriales implements Serializable, IResource {

	// Not assigned by either constructor; null until setId is called.
	private Integer id;
	// Starts as an empty HashSet; the nine-argument constructor or the setter can replace it with
	// any set, including null.
	private Set costesParteRecursoses = new HashSet(0);
	private CostesMedidas costesMedidas;
	private Proyecto proyecto;
	private String nombre;
	private String codigo;
	// Primitive int, so a fresh instance has 0. Any int is accepted, negative values included,
	// since neither constructor nor setter checks it.
	private int cantidad;
	private String descripcion;
	private boolean borrado;
	private Date fechaActualizacion;

	public CostesMateriales() {
	}

	// id and fechaActualizacion stay null and the set stays empty.
	public CostesMateriales(CostesMedidas costesMedidas, Proyecto proyecto,
			String nombre, String codigo, int cantidad, String descripcion,
			boolean borrado) {
		this.costesMedidas = costesMedidas;
		this.proyecto = proyecto;
		this.nombre = nombre;
		this.codigo = codigo;
		this.cantidad = cantidad;
		this.descripcion = descripcion;
		this.borrado = borrado;
	}

	// Same as the seven-argument form but also stores fechaActualizacion and replaces the default
	// set with the given reference.
	public CostesMateriales(CostesMedidas costesMedidas, Proyecto proyecto,
			String nombre, String codigo, int cantidad, String descripcion,
			boolean borrado, Date fechaActualizacion, Set costesParteRecursoses) {
		this.costesMedidas = costesMedidas;
		this.proyecto = proyecto;
		this.nombre = nombre;
		this.codigo = codigo;
		this.cantidad = cantidad;
		this.descripcion = descripcion;
		this.borrado = borrado;
		this.fechaActualizacion = fechaActualizacion;
		this.costesParteRecursoses = costesParteRecursoses;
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

	public Proyecto getProyecto() {
		return this.proyecto;
	}

	public void setProyecto(Proyecto proyecto) {
		this.proyecto = proyecto;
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

	public int getCantidad() {
		return this.cantidad;
	}

	// Stores the value unchanged; for example, setCantidad(-5) leaves getCantidad returning -5.
	public void setCantidad(int cantidad) {
		this.cantidad = cantidad;
	}

	public String getDescripcion() {
		return this.descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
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

	// Returns the live set; changes through it change this instance.
	public Set getCostesParteRecursoses() {
		return this.costesParteRecursoses;
	}

	public void setCostesParteRecursoses(Set costesParteRecursoses) {
		this.costesParteRecursoses = costesParteRecursoses;
	}

}
