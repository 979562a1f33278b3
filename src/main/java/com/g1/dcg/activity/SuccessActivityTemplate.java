package com.g1.dcg.activity;

/**
 * The activity that marks a process flow as succeeded when it is reached; it does no work itself.
 */
public class SuccessActivityTemplate implements ActivityTemplate
{
	@Override
	public void setup()
	{
	}

	@Override
	public long execute(ActivityContext ctx)
	{
		return 0;
	}

	@Override
	public void stop()
	{
	}

	@Override
	public void teardown()
	{
	}
}
