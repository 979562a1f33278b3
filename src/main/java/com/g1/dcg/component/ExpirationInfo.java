package com.g1.dcg.component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * When a component (and each of its parts) expires. {@link #check(int)} rates each entry against a warning period;
 * an entry with no expiration date never expires.
 */
public class ExpirationInfo implements Serializable, Comparable<ExpirationInfo>
{
	private static final long serialVersionUID = 1L;

	public enum State
	{
		OKAY, EXPIRING, EXPIRED
	}

	private String name;
	private final Date expirationDate;
	private State state;
	private final List<ExpirationInfo> expirationInfo = new ArrayList<ExpirationInfo>();

	public ExpirationInfo(String name)
	{
		this(name, null);
	}

	public ExpirationInfo(String name, Date expirationDate)
	{
		this.name = name;
		this.expirationDate = expirationDate;
		this.state = rate(0);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Date getExpirationDate()
	{
		return expirationDate;
	}

	/**
	 * @return the worst state of this entry and its parts, as of the last {@link #check(int)}
	 */
	public State getState()
	{
		State worst = state;
		for (ExpirationInfo child : expirationInfo)
		{
			State childState = child.getState();
			if (childState.compareTo(worst) > 0)
			{
				worst = childState;
			}
		}
		return worst;
	}

	public void add(ExpirationInfo info)
	{
		if (info != null)
		{
			expirationInfo.add(info);
		}
	}

	public List<ExpirationInfo> getExpirationInfo()
	{
		return expirationInfo;
	}

	/**
	 * Rates this entry and its parts: expired once the date is reached, expiring when it falls within the next
	 * daysToExpire days.
	 */
	public void check(int daysToExpire)
	{
		state = rate(daysToExpire);
		for (ExpirationInfo child : expirationInfo)
		{
			child.check(daysToExpire);
		}
	}

	/**
	 * @return a copy holding only the entries that are not okay (with the parents leading to them), or null when
	 *         everything is okay
	 */
	public ExpirationInfo removeOkay()
	{
		ExpirationInfo copy = new ExpirationInfo(name, expirationDate);
		copy.state = state;
		for (ExpirationInfo child : expirationInfo)
		{
			ExpirationInfo childCopy = child.removeOkay();
			if (childCopy != null)
			{
				copy.expirationInfo.add(childCopy);
			}
		}
		if (state == State.OKAY && copy.expirationInfo.isEmpty())
		{
			return null;
		}
		return copy;
	}

	private State rate(int daysToExpire)
	{
		if (expirationDate == null)
		{
			return State.OKAY;
		}
		long now = System.currentTimeMillis();
		if (expirationDate.getTime() <= now)
		{
			return State.EXPIRED;
		}
		if (expirationDate.getTime() <= now + TimeUnit.DAYS.toMillis(Math.max(daysToExpire, 0)))
		{
			return State.EXPIRING;
		}
		return State.OKAY;
	}

	@Override
	public int compareTo(ExpirationInfo other)
	{
		int result = compare(name, other.name);
		if (result == 0)
		{
			result = compare(expirationDate, other.expirationDate);
		}
		if (result == 0 && this != other)
		{
			result = Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
		}
		return result;
	}

	private static <T extends Comparable<T>> int compare(T a, T b)
	{
		if (a == null)
		{
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}
}
