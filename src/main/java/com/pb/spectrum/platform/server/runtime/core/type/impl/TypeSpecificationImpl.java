package com.pb.spectrum.platform.server.runtime.core.type.impl;

import com.g1.dcg.stage.TypeSpecification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named type bound to a Java class, with options (such as its default "pattern") and child types; declared as a
 * bean in a types XML file.
 */
public class TypeSpecificationImpl implements TypeSpecification
{
	private String name;
	private String typeClassName;
	private String webServiceAdapterClassName;
	private Map<String, Serializable> options = new HashMap<>();
	private List<TypeSpecification> childSpecifications = new ArrayList<>();

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getTypeClassName()
	{
		return typeClassName;
	}

	public void setTypeClassName(String typeClassName)
	{
		this.typeClassName = typeClassName;
	}

	@Override
	public String getWebServiceAdapterClassName()
	{
		return webServiceAdapterClassName;
	}

	public void setWebServiceAdapterClassName(String webServiceAdapterClassName)
	{
		this.webServiceAdapterClassName = webServiceAdapterClassName;
	}

	@Override
	public Map<String, Serializable> getOptions()
	{
		return options;
	}

	@Override
	public List<TypeSpecification> getChildSpecifications()
	{
		return childSpecifications;
	}
}
