package com.pb.spectrum.platform.server.runtime.core.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactoryExtension;

/**
 * Gets a registered factory extension.
 */
public interface RuntimeExtensionFactoryProvider {
    /**
     * Gets the factory extension with the provided name.
     */
    ResourceConnectionFactoryExtension getFactoryExtension(String name);
}
