/*
 * Describes a named type: its type class name, web service adapter class name, options and nested
 * child specifications.
 */
package com.g1.dcg.stage;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface TypeSpecification
{
	String getName();

	String getTypeClassName();

	String getWebServiceAdapterClassName();

	Map<String, Serializable> getOptions();

	List<TypeSpecification> getChildSpecifications();
}
