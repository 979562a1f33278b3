/*
 * Gives access to a list of TypeSpecification objects through a single getter.
 */
package com.g1.dcg.stage;

import java.util.List;

public interface ComplexTypes
{
	List<TypeSpecification> getSpecifications();
}
