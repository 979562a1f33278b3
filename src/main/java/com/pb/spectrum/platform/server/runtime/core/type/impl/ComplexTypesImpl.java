package com.pb.spectrum.platform.server.runtime.core.type.impl;

import com.g1.dcg.stage.ComplexTypes;
import com.g1.dcg.stage.TypeSpecification;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of type specifications declared as a bean in a types XML file (spring/spectrum-types-*.xml or a module's
 * context); ComplexTypesRuntimePostProcessor registers them with the type registry.
 */
public class ComplexTypesImpl implements ComplexTypes
{
	private List<TypeSpecification> specifications = new ArrayList<>();

	@Override
	public List<TypeSpecification> getSpecifications()
	{
		return specifications;
	}

	public void setSpecifications(List<TypeSpecification> specifications)
	{
		this.specifications = specifications != null ? specifications : new ArrayList<>();
	}
}
