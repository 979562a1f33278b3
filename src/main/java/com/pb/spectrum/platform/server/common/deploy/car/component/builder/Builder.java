package com.pb.spectrum.platform.server.common.deploy.car.component.builder;

/**
 * Builds an object from a description read earlier.
 */
public interface Builder
{
	Object build() throws BuildException;
}
