/*
 * Value object that pairs an activity code with a registration date, and gives the pair
 * value-based equals and hashCode. Two instances built from the same code and an equal date
 * therefore match in hash-based collections, and the class can serve as a serializable two-part
 * key.
 */
package com.lanlenix.epctrackerapp.entities;

import java.io.Serializable;
import java.util.Date;

public class ProgresoactividadId implements Serializable {

	private long codActividad;
	private Date fechaRegistro;

	public ProgresoactividadId() {
	}

	public ProgresoactividadId(long codActividad, Date fechaRegistro) {
		this.codActividad = codActividad;
		this.fechaRegistro = fechaRegistro;
	}

	public long getCodActividad() {
		return this.codActividad;
	}

	public void setCodActividad(long codActividad) {
		this.codActividad = codActividad;
	}

	public Date getFechaRegistro() {
		return this.fechaRegistro;
	}

	public void setFechaRegistro(Date fechaRegistro) {
		this.fechaRegistro = fechaRegistro;
	}

	public boolean equals(Object other) {
		if ((this == other))
			return true;
		if ((other == null))
			return false;
		if (!(other instanceof ProgresoactividadId))
			return false;
		ProgresoactividadId castOther = (ProgresoactividadId) other;

		// Two keys are equal when their codes match and their dates are either the same reference
		// (both null included) or equal by Date.equals, which means the same millisecond.
		return (this.getCodActividad() == castOther.getCodActividad())
				&& ((this.getFechaRegistro() == castOther.getFechaRegistro()) || (this
						.getFechaRegistro() != null
						&& castOther.getFechaRegistro() != null && this.getFechaRegistro().equals(castOther.getFechaRegistro())));
	}

	public int hashCode() {
		int result = 17;

		// The cast keeps only the low 32 bits of the code. For code 5 and a null date: 37*17+5 =
		// 634, then 37*634+0 = 23458.
		result = 37 * result + (int) this.getCodActividad();
		result = 37 * result + (getFechaRegistro() == null ? 0 : this.getFechaRegistro().hashCode());
		return result;
	}

}
