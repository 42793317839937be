package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

import com.torrofen.printservice.Parameter;

import java.io.Serializable;

/**
 * A value of a list option. The id is what the driver sends; the name comes from a string
 * resource (or from a label given as text) and is what the user sees.
 */
public class ParameterValue implements Parameter, Serializable {
	protected transient Context context;

	protected String id;
	protected int nameId;
	protected String label;

	/**
	 * Extra driver text kept with the value (for example a media name or a job option).
	 */
	public String params;

	public ParameterValue(Context context, String id, int nameId) {
		this.context = context;
		this.id = id;
		this.nameId = nameId;
	}

	public ParameterValue(Context context, String id, String label) {
		this.context = context;
		this.id = id;
		this.label = label;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * The label given as text wins; else the resource; else the id itself.
	 */
	@Override
	public String getName() {
		if (label != null) {
			return label;
		}
		// The context is transient, so after deserialization it is null and a value named by a
		// resource shows its id instead.
		if (nameId != 0 && context != null) {
			return context.getString(nameId);
		}
		return id;
	}

	public int getNameId() {
		return nameId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The exact class test keeps a subclass from equaling a plain ParameterValue, which keeps
		// equals symmetric.
		if (!(o instanceof ParameterValue) || !o.getClass().equals(getClass())) {
			return false;
		}
		ParameterValue other = (ParameterValue) o;
		// With an id, values match on id and resource number; without one, they match on the shown
		// name. hashCode uses the id alone, so equal values share a hash.
		return id == null ? other.id == null && getName().equals(other.getName()) : id.equals(other.id) && nameId == other.nameId;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
