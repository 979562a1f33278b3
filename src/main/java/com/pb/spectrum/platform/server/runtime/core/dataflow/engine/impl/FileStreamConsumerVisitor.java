/*
 * Rewrites file-protocol URLs found in a stage's settings so they go through the file server
 * runtime manager. visit parses the context's settings into URL providers and hands each to
 * updateURL, which swaps in the preprocessed URL for file URLs only.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.URLProvider;
import com.g1.dcg.stage.URLProviderSettingsParser;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;

import java.io.IOException;
import java.net.URL;

/**
 * Visits all stage contexts and replaces any file URLs with URLs preprocessed
 * by the File Server runtime manager.
 */
public class FileStreamConsumerVisitor implements StageContextVisitor {

	private FileServerRuntimeManager streamDataSourceRuntimeManager;

	/**
	 * 
	 * @param mgr  The FileServerRuntimeManager to use when modifying URLs.
	 */
	public FileStreamConsumerVisitor(FileServerRuntimeManager mgr) {
		streamDataSourceRuntimeManager = mgr;
	}
	
	@Override
	public void visit(ServerStageContext context) throws Exception {
		Settings settings = context.getSettings();
	
		
		URLProviderSettingsParser urlParser = new URLProviderSettingsParser(settings);
		for (URLProvider provider : urlParser.getURLProviders()) {
			updateURL(provider);
		}

	}
	
	private void updateURL(URLProvider provider) throws IOException {
		
		URL url = provider.getUrl();
		// The protocol check ignores case, so "FILE" is handled too; http and other schemes keep
		// their URL unchanged.
		if (url.getProtocol().equalsIgnoreCase("file")) {
			// An IOException here leaves visit before any remaining providers are processed.
			url = streamDataSourceRuntimeManager.preprocessUrl(url);
			// The result must be set back on the provider; reassigning the local variable alone
			// would not change the provider.
			provider.setUrl(url);
		}
	}

}
