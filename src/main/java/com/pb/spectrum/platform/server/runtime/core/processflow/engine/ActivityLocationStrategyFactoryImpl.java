/*
 * Chooses how activity file paths are checked, based on whether the local system runtime has
 * mounts enabled. With mounts enabled, a path passes only if it lies under one of the mounted root
 * directories; without them, every path passes. setLocalSystemRuntimeManager must be called before
 * getStrategy or any mounts-based validation. Both strategies are single shared instances.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import com.g1.dcg.activity.ActivityLocationStrategy;
import com.g1.dcg.activity.ActivityLocationStrategyFactory;
import com.pb.spectrum.platform.server.common.protocols.esfile.local.ESFileUtil;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;
import com.pb.spectrum.platform.server.runtime.core.system.LocalSystemRuntimeManager;

import java.io.File;
import java.io.IOException;

public class ActivityLocationStrategyFactoryImpl implements ActivityLocationStrategyFactory {
	private LocalSystemRuntimeManager localSystemRuntimeManager;
	private ActivityLocationStrategy mountsStrategy = new MountsActivityLocationStrategy();
	private ActivityLocationStrategy noMountsStrategy = new NoMountsActivityLocationStrategy();

	public void setLocalSystemRuntimeManager(LocalSystemRuntimeManager localSystemRuntimeManager) {
		this.localSystemRuntimeManager = localSystemRuntimeManager;
	}

	/**
	 * stageBaseDir is not used. The mounts setting is read again on each call, so a change in that
	 * setting applies to the next lookup.
	 */
	public ActivityLocationStrategy getStrategy(String stageBaseDir) {
		
		if(localSystemRuntimeManager.isMountsEnabled()) {
			return mountsStrategy;
		}

		return noMountsStrategy;
	}

	private class NoMountsActivityLocationStrategy extends ActivityLocationStrategy {
		public void validatePathAccess(String incomingRequestPath) throws IOException {
		}
	}

	private class MountsActivityLocationStrategy extends ActivityLocationStrategy {
		public void validatePathAccess(String incomingRequestPath) throws IOException {
			File file = new File(incomingRequestPath);
			// The first root that ESFileUtil accepts for the file allows access; an empty mount
			// list rejects every path.
			for (RootDirectory rootDirectory : localSystemRuntimeManager.getMountedDirectories()) {
				if (ESFileUtil.isSameOrParentDir(file, new File(rootDirectory.getPath()))) {
					return;
				}
			}

			throw new IOException("File path not found or access to this file has been restricted");
		}
	}


}
