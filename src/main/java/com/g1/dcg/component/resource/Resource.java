package com.g1.dcg.component.resource;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.Versionable;

import java.util.Properties;

/**
 * A named resource created by a {@link ResourceManager}: the beans it holds, by name, and the properties it was
 * created with.
 */
public interface Resource extends Versionable, Expirable
{
	Object get(String name);

	Properties getProperties();
}
