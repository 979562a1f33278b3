package com.g1.dcg.server.scanner;

import java.net.URL;

/**
 * Told by a {@link DeploymentScanner} about the files of a scanned directory once they have stopped changing.
 */
public interface ScanDirectoryHandler
{
	boolean watchSubDirectories();

	void fileAdded(URL url);

	void fileUpdated(URL url);

	void fileRemoved(URL url);
}
