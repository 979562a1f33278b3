package com.pb.spectrum.example.misc;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.ExpirationInfo;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A component of the example module that expires a set number of days after it is deployed.
 */
public class ExampleExpiringComponent implements Expirable
{
	private int daysLeft = 10;
	private final long deployed = System.currentTimeMillis();

	/**
	 * The expiry is computed on each call, so a change here also moves the expiry of a component
	 * already deployed.
	 */
	public void setDaysLeft(int daysLeft)
	{
		this.daysLeft = daysLeft;
	}

	@Override
	public ExpirationInfo getExpirationInfo()
	{
		// Counted from construction, not from now: with 10 days left, the expiry is 864,000,000 ms
		// after deployed.
		return new ExpirationInfo("ExampleExpiringComponent", new Date(deployed + TimeUnit.DAYS.toMillis(daysLeft)));
	}
}
