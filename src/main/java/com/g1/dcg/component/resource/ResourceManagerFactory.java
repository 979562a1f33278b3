/*
 * Builds a ResourceManager from the metadata that describes its resources.
 */
package com.g1.dcg.component.resource;

public interface ResourceManagerFactory
{
	ResourceManager create(ResourceMetadata resourceMetadata);
}
