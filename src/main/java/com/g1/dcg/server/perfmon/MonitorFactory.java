package com.g1.dcg.server.perfmon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The performance monitors of this JVM: timings are gathered by name while monitoring is enabled (it is off at
 * start).
 */
public final class MonitorFactory
{
	private static final Monitor NULL_MONITOR = new Monitor(null);
	private static final ConcurrentMap<String, Metric> metrics = new ConcurrentHashMap<String, Metric>();
	private static volatile boolean enabled;

	private MonitorFactory()
	{
	}

	/**
	 * @return a started monitor, or one that records nothing when monitoring is disabled
	 */
	public static Monitor start(String name)
	{
		Monitor monitor = createMonitor(name);
		monitor.start();
		return monitor;
	}

	/**
	 * @return a monitor not yet started, or one that records nothing when monitoring is disabled
	 */
	public static Monitor createMonitor(String name)
	{
		return enabled ? new Monitor(name) : NULL_MONITOR;
	}

	/**
	 * @return a monitor not yet started that records whenever it is started and stopped, enabled or not
	 */
	public static Monitor createNonNullMonitor(String name)
	{
		return new Monitor(name);
	}

	public static boolean isEnabled()
	{
		return enabled;
	}

	public static void enable()
	{
		enabled = true;
	}

	public static void disable()
	{
		enabled = false;
	}

	public static void reset()
	{
		metrics.clear();
	}

	/**
	 * @return one line for each monitor name, in name order: hits, total, average, minimum and maximum time
	 */
	public static List<String> getMonitorMetrics()
	{
		List<String> lines = new ArrayList<String>();
		for (Map.Entry<String, Metric> entry : new TreeMap<String, Metric>(metrics).entrySet())
		{
			lines.add(entry.getKey() + ": " + entry.getValue());
		}
		return lines;
	}

	static void record(String name, long nanos)
	{
		Metric metric = metrics.get(name);
		if (metric == null)
		{
			Metric created = new Metric();
			metric = metrics.putIfAbsent(name, created);
			if (metric == null)
			{
				metric = created;
			}
		}
		metric.add(nanos);
	}

	private static final class Metric
	{
		private long hits;
		private long total;
		private long min = Long.MAX_VALUE;
		private long max;

		synchronized void add(long nanos)
		{
			hits++;
			total += nanos;
			min = Math.min(min, nanos);
			max = Math.max(max, nanos);
		}

		@Override
		public synchronized String toString()
		{
			return String.format("hits=%d total=%.3fms avg=%.3fms min=%.3fms max=%.3fms", hits, total / 1e6,
					hits > 0 ? total / 1e6 / hits : 0.0, hits > 0 ? min / 1e6 : 0.0, max / 1e6);
		}
	}
}
