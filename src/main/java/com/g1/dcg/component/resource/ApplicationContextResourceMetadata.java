package com.g1.dcg.component.resource;

/**
 * Resources that are Spring application contexts built from the named resource.
 */
public class ApplicationContextResourceMetadata extends ResourceMetadata
{
	private String resourceName;

	public String getResourceName()
	{
		return resourceName;
	}

	public void setResourceName(String resourceName)
	{
		this.resourceName = resourceName;
	}
}
