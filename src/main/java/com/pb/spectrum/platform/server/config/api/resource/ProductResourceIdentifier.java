/*
 * Names a product resource by product, module and name, and serves as a value key. Two identifiers
 * are equal when all three parts are equal, nulls included.
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;
import java.util.Objects;

public class ProductResourceIdentifier implements Serializable
{
	private final String product;
	private final String module;
	private final String name;

	public ProductResourceIdentifier(String product, String module, String name)
	{
		this.product = product;
		this.module = module;
		this.name = name;
	}

	public String getProduct()
	{
		return product;
	}

	public String getModule()
	{
		return module;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		// Using instanceof lets a subclass instance equal a plain identifier with the same parts.
		if (!(o instanceof ProductResourceIdentifier))
		{
			return false;
		}
		ProductResourceIdentifier other = (ProductResourceIdentifier) o;
		return Objects.equals(product, other.product) && Objects.equals(module, other.module)
				&& Objects.equals(name, other.name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(product, module, name);
	}

	@Override
	public String toString()
	{
		// Joins the parts with colons: product P, module M and name N give P:M:N, and a null part
		// prints as null.
		return product + ":" + module + ":" + name;
	}
}
