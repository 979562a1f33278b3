/*
 * Converts one serializable value into another, and can be cloned.
 */
package com.g1.dcg.stage.type;

import java.io.Serializable;

public interface TypeConverter extends Cloneable
{
	Serializable convert(Serializable value) throws TypeConverterException;

	/**
	 * Redeclared so callers can clone through the interface type, since Object.clone is protected.
	 */
	Object clone() throws CloneNotSupportedException;
}
