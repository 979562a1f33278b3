/*
 * Anything known by a name; DefinitionFolder finds definitions by it.
 */
package com.pb.spectrum.platform.server.config.api.versioning;

public interface Version
{
	String getName();
}
