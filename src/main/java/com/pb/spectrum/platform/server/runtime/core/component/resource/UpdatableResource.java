package com.pb.spectrum.platform.server.runtime.core.component.resource;

/**
 * Marks a resource that may be replaced through an update.
 */
public interface UpdatableResource {
}
