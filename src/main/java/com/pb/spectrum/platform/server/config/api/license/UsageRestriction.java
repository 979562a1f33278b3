/*
 * A restriction that also counts usages. Its type is USAGE, and rollover clears the count after
 * the base rollover.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.util.Date;

public class UsageRestriction extends Restriction
{
	/**
	 * Volatile, like the base class's changing fields, so updates are seen across threads.
	 */
	private volatile long usages;

	public UsageRestriction(String id, Date startDate, long limit, long graceAmount, long warningAmount,
			long rolloverDuration, long rolloverAmount, long usages)
	{
		super(id, startDate, limit, graceAmount, warningAmount, rolloverDuration, rolloverAmount);
		this.usages = usages;
	}

	@Override
	public int getType()
	{
		return USAGE;
	}

	public long getUsages()
	{
		return usages;
	}

	@Override
	public synchronized void rollover()
	{
		super.rollover();
		// Runs even when the base rollover returned early, so the count is zeroed on every call.
		usages = 0;
	}
}
