/*
 * A license restriction with a start date, a limit, grace, warning and rollover amounts, and a
 * last-applied date. The base class reports EXPIRATION, and UsageRestriction overrides it with
 * USAGE. rollover moves the start date forward by whole periods of rolloverDuration days and
 * resets the limit to rolloverAmount. It is synchronized, and the fields it changes are volatile.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.util.Date;

public class Restriction
{
	public static final int USAGE = 1;
	public static final int EXPIRATION = 2;

	/**
	 * Milliseconds in one day: 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86400000L;

	private final String id;
	private volatile Date startDate;
	private volatile Date lastAppliedDate;
	private volatile long limit;
	private final long graceAmount;
	private final long warningAmount;
	private final long rolloverDuration;
	private final long rolloverAmount;

	public Restriction(String id, Date startDate, long limit, long graceAmount, long warningAmount,
			long rolloverDuration, long rolloverAmount)
	{
		this.id = id;
		this.startDate = startDate;
		this.limit = limit;
		this.graceAmount = graceAmount;
		this.warningAmount = warningAmount;
		this.rolloverDuration = rolloverDuration;
		this.rolloverAmount = rolloverAmount;
	}

	/**
	 * UsageRestriction overrides this to return USAGE.
	 */
	public int getType()
	{
		return EXPIRATION;
	}

	public String getId()
	{
		return id;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public Date getLastAppliedDate()
	{
		return lastAppliedDate;
	}

	public void setLastAppliedDate(Date lastAppliedDate)
	{
		this.lastAppliedDate = lastAppliedDate;
	}

	public long getLimit()
	{
		return limit;
	}

	public long getGraceAmount()
	{
		return graceAmount;
	}

	public long getWarningAmount()
	{
		return warningAmount;
	}

	public long getRolloverDuration()
	{
		return rolloverDuration;
	}

	public long getRolloverAmount()
	{
		return rolloverAmount;
	}

	public synchronized void rollover()
	{
		// With no period or no start date there is nothing to roll, and the limit stays unchanged.
		if (rolloverDuration <= 0 || startDate == null)
		{
			return;
		}
		// rolloverDuration is in days; 30 becomes 2,592,000,000 ms.
		long period = rolloverDuration * DAY;
		long start = startDate.getTime();
		long now = System.currentTimeMillis();
		// Steps start forward by whole periods until now no longer lies past the period's end.
		// Example: with 30 days and a start 70 days ago, start moves to 40 and then 10 days ago,
		// then stops because that period ends 20 days from now. A start in the future is left as
		// it is.
		while (now > start + period)
		{
			start += period;
		}
		startDate = new Date(start);
		// The limit is reset even when the loop did not move the start.
		limit = rolloverAmount;
	}
}
