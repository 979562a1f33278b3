/*
 * Holds the runtime mount flag and the list of mounted root directories. Both fields carry
 * CachedAttribute annotations that name the localSystemConfigurationProvider bean and its
 * isMountsEnabled and getMountedRootDirectories methods under one cache name, and setters accept
 * values for them. The list is copied when set and again when read, so callers never share the
 * stored list.
 */
package com.pb.spectrum.platform.server.runtime.core.system.impl;

import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.cachedattribute.CachedAttribute;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationException;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;
import com.pb.spectrum.platform.server.runtime.core.system.LocalSystemRuntimeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalSystemRuntimeManagerImpl implements LocalSystemRuntimeManager {
    
    @CachedAttribute(cacheName = "LocalSystemRuntimeManager", beanName = "localSystemConfigurationProvider", beanMethod = "isMountsEnabled")
    private boolean mountsEnabled;

    @CachedAttribute(cacheName = "LocalSystemRuntimeManager", beanName = "localSystemConfigurationProvider", beanMethod = "getMountedRootDirectories")
    private List<RootDirectory> mountedDirectories;

    /**
     * Marked as a system method but has an empty body, so calling it changes no state.
     */
    @SystemMethod
    public void initialize() throws LocalSystemConfigurationException {
    }
    
    public void setMountsEnabled(boolean flag) {
        this.mountsEnabled = flag;
    }
    
    /**
     * Copies the given list; a null argument makes the ArrayList constructor throw
     * NullPointerException.
     */
    public void setMountedDirectories(List<RootDirectory> dirs) {
        mountedDirectories = new ArrayList<>(dirs);
    }

    @Override
    public boolean isMountsEnabled() {
        return mountsEnabled;
    }

    @Override
    public List<RootDirectory> getMountedDirectories() {
        // Returns a fresh copy on each call, or an immutable empty list when no list has been set
        // yet.
        return mountedDirectories != null ? new ArrayList<>(mountedDirectories) : Collections.<RootDirectory>emptyList();
    }

}
