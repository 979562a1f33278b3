package com.pb.spectrum.platform.server.common.deploy.car.metadata;

import java.io.Serializable;

/**
 * The name of a module (CAR) and the product group its stages are listed under.
 */
public class CarMetadata implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String productGroup;

	public CarMetadata(String name, String productGroup)
	{
		this.name = name;
		this.productGroup = productGroup;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return the product group, or null when the module names none
	 */
	public String getProductGroup()
	{
		return productGroup;
	}
}
