/*
 * Configures one watched directory through setters and hands itself to a DeploymentScanner on
 * start. On every poll, the scanner calls getDirectory, accepts and getHandler to list the files
 * and report them.
 */
package com.g1.dcg.server.scanner;

import java.io.File;
import java.io.FileFilter;

/**
 * A directory watched by a {@link DeploymentScanner}: the files the filter accepts are reported to the handler.
 */
public class ScanDirectory
{
	private String directoryName;
	private FileFilter fileFilter;
	private ScanDirectoryHandler handler;
	private DeploymentScanner deploymentScanner;

	public void setDirectoryName(String directoryName)
	{
		this.directoryName = directoryName;
	}

	public void setFileFilter(FileFilter fileFilter)
	{
		this.fileFilter = fileFilter;
	}

	public void setHandler(ScanDirectoryHandler handler)
	{
		this.handler = handler;
	}

	public void setDeploymentScanner(DeploymentScanner deploymentScanner)
	{
		this.deploymentScanner = deploymentScanner;
	}

	/**
	 * Builds a new File from the name on each call, so a name changed after start takes effect at
	 * the next poll.
	 */
	File getDirectory()
	{
		return new File(directoryName);
	}

	boolean accepts(File file)
	{
		// With no filter set, every entry is accepted. The scanner reports an accepted entry as a
		// file and does not descend into it, even when it is a directory.
		return fileFilter == null || fileFilter.accept(file);
	}

	ScanDirectoryHandler getHandler()
	{
		return handler;
	}

	/**
	 * Starts watching the directory.
	 */
	public void start()
	{
		// Checked up front because the scanner reads the directory name and the handler as soon as
		// the directory is added.
		if (directoryName == null || handler == null || deploymentScanner == null)
		{
			throw new IllegalStateException("The directory name, handler and scanner must be set before start");
		}
		deploymentScanner.addScanDirectory(this);
	}

	/**
	 * Stops watching the directory.
	 */
	public void stop()
	{
		// Stopping a directory that never started does nothing. The scanner forgets the
		// directory's files without reporting them as removed.
		if (deploymentScanner != null)
		{
			deploymentScanner.removeScanDirectory(this);
		}
	}
}
