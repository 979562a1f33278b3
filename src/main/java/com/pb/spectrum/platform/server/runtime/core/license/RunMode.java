/*
 * Provides three fixed run modes and a per-thread binding of the current one. readResolve maps
 * deserialized copies back to the shared constants, so identity comparisons keep working. The
 * license manager compares a key's mode against the toString of INSPECTION.
 */
package com.pb.spectrum.platform.server.runtime.core.license;

import java.io.Serializable;

public class RunMode implements Serializable {

	public static final RunMode BATCH = new RunMode("Batch");

	public static final RunMode REALTIME = new RunMode("RealTime");

	public static final RunMode INSPECTION = new RunMode("Inspection");

	/**
	 * This is a plain ThreadLocal, unlike the one in FeatureTokens, so threads started from this
	 * one do not see the bound mode.
	 */
	private static final ThreadLocal mode = new ThreadLocal();

	private String name;

	private RunMode() {
	}

	public static RunMode getMode() {
		return (RunMode) mode.get();
	}

	/**
	 * Bind the run mode to the current thread. Call unbind to clear it.
	 */
	public static void bind(RunMode runMode) {
		mode.set(runMode);
	}

	public static void unbind() {
		mode.set(null);
	}

	private RunMode(String name) {
		this.name = name;
	}

	public String toString() {
		return this.name;
	}

	protected Object readResolve() {
		if (BATCH.name.equals(this.name)) {
			return BATCH;
		} else if (REALTIME.name.equals(this.name)) {
			return REALTIME;
		} else if (INSPECTION.name.equals(this.name)) {
			return INSPECTION;
		}
		// An unknown name keeps the deserialized instance.
		return this;
	}

}
