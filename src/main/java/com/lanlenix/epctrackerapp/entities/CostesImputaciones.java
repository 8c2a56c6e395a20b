/*
 * Mutable JavaBean for a record tied to a Proyecto, with codigo, descripcion and ugm strings, a
 * primitive borrado flag, a Date and three raw Sets. Nothing is validated or derived; getters
 * return stored references and setters replace them. None of the Sets carries @JsonIgnore, so
 * Jackson writes each set's elements along with the other fields, skipping only lazy-loading proxy
 * properties.
 */
package com.lanlenix.epctrackerapp.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanlenix.epctrackerapp.rest.resource.IResource;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@JsonIgnoreProperties({"handler", "hibernateLazyInitializer"})
public class CostesImputaciones implements Serializable, IResource {

	private Integer id;
	// All three sets start as empty HashSets, so a default-constructed instance returns empty
	// sets, not null. As raw types, their element types are not checked by the compiler.
	private Set costesPartePersonals = new HashSet(0);
	private Set costesParteRecursoses = new HashSet(0);
	private Set costesParteMaquinarias = new HashSet(0);
	private Proyecto proyecto;
	private String codigo;
	private String descripcion;
	private String ugm;
	// Primitive, defaulting to false; it cannot hold null.
	private boolean borrado;
	private Date fechaActualizacion;

	public CostesImputaciones() {
	}

	// Five-argument form: the three sets keep their empty defaults, id and fechaActualizacion stay
	// null.
	public CostesImputaciones(Proyecto proyecto, String codigo,
			String descripcion, String ugm, boolean borrado) {
		this.proyecto = proyecto;
		this.codigo = codigo;
		this.descripcion = descripcion;
		this.ugm = ugm;
		this.borrado = borrado;
	}

	// Stores the given set references directly, replacing the defaults; a null argument leaves
	// that set null.
	public CostesImputaciones(Proyecto proyecto, String codigo,
			String descripcion, String ugm, boolean borrado,
			Date fechaActualizacion, Set costesPartePersonals,
			Set costesParteRecursoses, Set costesParteMaquinarias) {
		this.proyecto = proyecto;
		this.codigo = codigo;
		this.descripcion = descripcion;
		this.ugm = ugm;
		this.borrado = borrado;
		this.fechaActualizacion = fechaActualizacion;
		this.costesPartePersonals = costesPartePersonals;
		this.costesParteRecursoses = costesParteRecursoses;
		this.costesParteMaquinarias = costesParteMaquinarias;
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Proyecto getProyecto() {
		return this.proyecto;
	}

	public void setProyecto(Proyecto proyecto) {
		this.proyecto = proyecto;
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

	public String getUgm() {
		return this.ugm;
	}

	public void setUgm(String ugm) {
		this.ugm = ugm;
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

	// Returns the live set, so changes made through it affect this instance; this getter and the
	// two after it work the same way.
	public Set getCostesPartePersonals() {
		return this.costesPartePersonals;
	}

	public void setCostesPartePersonals(Set costesPartePersonals) {
		this.costesPartePersonals = costesPartePersonals;
	}

	public Set getCostesParteRecursoses() {
		return this.costesParteRecursoses;
	}

	public void setCostesParteRecursoses(Set costesParteRecursoses) {
		this.costesParteRecursoses = costesParteRecursoses;
	}

	public Set getCostesParteMaquinarias() {
		return this.costesParteMaquinarias;
	}

	public void setCostesParteMaquinarias(Set costesParteMaquinarias) {
		this.costesParteMaquinarias = costesParteMaquinarias;
	}

}
