package com.g1.dcg.component.resource;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.Versionable;

import java.util.Collection;

/**
 * Gives access to the resources of one kind, by name.
 */
public interface ResourceManager extends Versionable, Expirable
{
	Resource get(String name) throws ResourceException;

	Collection<String> listNames();

	void close() throws ResourceException;
}
