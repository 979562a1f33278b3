package com.g1.dcg.server.scanner;

import com.g1.dcg.server.poller.PollerException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches directories by polling them. A file the filter of its directory accepts is reported to the handler once it
 * is mature: unchanged (time and size) since the previous poll and last modified at least minFileMaturity
 * milliseconds ago. A reported file that changes is reported again as updated once it is mature, and as removed when
 * it goes. {@link #poll()} can be called by the user or, after {@link #start()}, every scan interval by a thread of
 * the scanner.
 */
public class DeploymentScanner
{
	private static final Logger logger = LoggerFactory.getLogger(DeploymentScanner.class);

	private final List<ScanDirectory> scanDirectories = new CopyOnWriteArrayList<ScanDirectory>();
	private final Map<ScanDirectory, Map<File, FileState>> states = new HashMap<ScanDirectory, Map<File, FileState>>();
	private long minFileMaturity;
	private long scanInterval = 5000;
	private Thread thread;

	public void setMinFileMaturity(int minFileMaturity)
	{
		this.minFileMaturity = Math.max(minFileMaturity, 0);
	}

	public void setScanInterval(long scanInterval)
	{
		this.scanInterval = scanInterval;
	}

	/**
	 * Watches a directory; the files already in it count as seen, so that the next poll reports those that are mature.
	 */
	void addScanDirectory(ScanDirectory scanDirectory)
	{
		synchronized (states)
		{
			if (!states.containsKey(scanDirectory))
			{
				Map<File, FileState> present = new HashMap<File, FileState>();
				list(scanDirectory.getDirectory(), scanDirectory, scanDirectory.getHandler().watchSubDirectories(), present);
				states.put(scanDirectory, present);
				scanDirectories.add(scanDirectory);
			}
		}
	}

	void removeScanDirectory(ScanDirectory scanDirectory)
	{
		synchronized (states)
		{
			scanDirectories.remove(scanDirectory);
			states.remove(scanDirectory);
		}
	}

	/**
	 * Looks at every directory once and reports the changes to the handlers.
	 *
	 * @throws PollerException if a handler failed on a file; the other files are still handled
	 */
	public synchronized void poll() throws PollerException
	{
		RuntimeException failure = null;
		String failedFile = null;
		for (ScanDirectory scanDirectory : scanDirectories)
		{
			Map<File, FileState> known;
			synchronized (states)
			{
				known = states.get(scanDirectory);
			}
			if (known == null)
			{
				continue;
			}
			File directory = scanDirectory.getDirectory();
			if (!directory.isDirectory())
			{
				logger.debug("Scan directory {} does not exist or is not a directory", directory);
				continue;
			}
			ScanDirectoryHandler handler = scanDirectory.getHandler();
			Map<File, FileState> current = new TreeMap<File, FileState>();
			list(directory, scanDirectory, handler.watchSubDirectories(), current);
			long now = System.currentTimeMillis();

			for (Iterator<Map.Entry<File, FileState>> it = known.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<File, FileState> entry = it.next();
				if (!current.containsKey(entry.getKey()))
				{
					it.remove();
					if (entry.getValue().reported)
					{
						try
						{
							handler.fileRemoved(toURL(entry.getKey()));
						}
						catch (RuntimeException e)
						{
							failure = failure != null ? failure : e;
							failedFile = failedFile != null ? failedFile : entry.getKey().getPath();
						}
					}
				}
			}

			for (Map.Entry<File, FileState> entry : current.entrySet())
			{
				File file = entry.getKey();
				FileState seen = entry.getValue();
				FileState state = known.get(file);
				if (state == null)
				{
					known.put(file, seen);
					continue;
				}
				if (state.lastModified != seen.lastModified || state.length != seen.length)
				{
					state.lastModified = seen.lastModified;
					state.length = seen.length;
					state.changed = state.reported;
					continue;
				}
				if (now - state.lastModified < minFileMaturity || (state.reported && !state.changed))
				{
					continue;
				}
				boolean update = state.reported;
				state.reported = true;
				state.changed = false;
				try
				{
					if (update)
					{
						handler.fileUpdated(toURL(file));
					}
					else
					{
						handler.fileAdded(toURL(file));
					}
				}
				catch (RuntimeException e)
				{
					failure = failure != null ? failure : e;
					failedFile = failedFile != null ? failedFile : file.getPath();
				}
			}
		}
		if (failure != null)
		{
			throw new PollerException("Error handling " + failedFile, failure);
		}
	}

	private void list(File directory, ScanDirectory scanDirectory, boolean recurse, Map<File, FileState> files)
	{
		File[] entries = directory.listFiles();
		if (entries == null)
		{
			return;
		}
		for (File entry : entries)
		{
			if (scanDirectory.accepts(entry))
			{
				files.put(entry, new FileState(entry.lastModified(), entry.isFile() ? entry.length() : 0));
			}
			else if (recurse && entry.isDirectory())
			{
				list(entry, scanDirectory, true, files);
			}
		}
	}

	private static URL toURL(File file)
	{
		try
		{
			return file.toURI().toURL();
		}
		catch (MalformedURLException e)
		{
			throw new IllegalArgumentException("Invalid file " + file, e);
		}
	}

	/**
	 * Polls once in the caller's thread (so that the files already present are handled before this returns), then
	 * starts a thread that polls every scan interval. A handler's failure is logged, not thrown.
	 */
	public synchronized void start()
	{
		if (thread != null)
		{
			return;
		}
		pollAndLog();
		thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (!Thread.currentThread().isInterrupted())
				{
					try
					{
						Thread.sleep(scanInterval);
					}
					catch (InterruptedException e)
					{
						return;
					}
					pollAndLog();
				}
			}
		}, "DeploymentScanner");
		thread.setDaemon(true);
		thread.start();
	}

	private void pollAndLog()
	{
		try
		{
			poll();
		}
		catch (PollerException e)
		{
			logger.error(e.getMessage(), e.getCause());
		}
		catch (RuntimeException e)
		{
			logger.error("Error scanning directories", e);
		}
	}

	public void stop()
	{
		Thread running;
		synchronized (this)
		{
			running = thread;
			thread = null;
		}
		if (running != null)
		{
			running.interrupt();
		}
	}

	private static final class FileState
	{
		long lastModified;
		long length;
		boolean reported;
		boolean changed;

		FileState(long lastModified, long length)
		{
			this.lastModified = lastModified;
			this.length = length;
		}
	}
}
