package com.g1.dcg.component.resource;

/**
 * What a resource manager manages: the module of its resources and the product they belong to.
 */
public abstract class ResourceMetadata
{
	private String product;
	private String productGroup;
	private String module;
	private String displayName;

	public String getProduct()
	{
		return product;
	}

	public void setProduct(String product)
	{
		this.product = product;
	}

	public String getProductGroup()
	{
		return productGroup;
	}

	public void setProductGroup(String productGroup)
	{
		this.productGroup = productGroup;
	}

	public String getModule()
	{
		return module;
	}

	public void setModule(String module)
	{
		this.module = module;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
}
