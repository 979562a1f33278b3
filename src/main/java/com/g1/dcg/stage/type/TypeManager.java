/*
 * Maps type names to classes and back, and gives the default pattern for a type name.
 */
package com.g1.dcg.stage.type;

public interface TypeManager
{
	Class getTypeClass(String typeName) throws TypeConverterException;

	String getTypeName(Class typeClass) throws TypeConverterException;

	String getDefaultPattern(String typeName) throws TypeConverterException;
}
