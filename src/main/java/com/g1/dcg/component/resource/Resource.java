package com.g1.dcg.component.resource;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.Versionable;

/**
 * A named resource created by a {@link ResourceManager}: the beans it holds, by name.
 */
public interface Resource extends Versionable, Expirable
{
	Object get(String name);
}
