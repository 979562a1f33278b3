/*
 * Declares the runtime view of local-system mount settings: whether mounts are enabled and which
 * root directories are mounted.
 */
package com.pb.spectrum.platform.server.runtime.core.system;

import com.pb.spectrum.platform.server.config.api.system.RootDirectory;
import com.pb.spectrum.platform.server.runtime.api.system.LocalSystemRuntimeProvider;

import java.util.List;

public interface LocalSystemRuntimeManager extends LocalSystemRuntimeProvider {

    public boolean isMountsEnabled();
    public List<RootDirectory> getMountedDirectories();

}
