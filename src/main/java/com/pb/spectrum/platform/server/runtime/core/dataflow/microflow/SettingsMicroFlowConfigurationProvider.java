package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import com.pb.spectrum.platform.server.config.api.microflow.MicroFlowConfiguration;
import com.pb.spectrum.platform.server.config.api.microflow.MicroFlowConfigurationProvider;

/**
 * The micro-batch configuration of this server, from its settings.
 */
public class SettingsMicroFlowConfigurationProvider implements MicroFlowConfigurationProvider
{
	private boolean detailLoggingEnabled;
	private boolean summaryLoggingEnabled;
	private boolean failJobOnMicroFlowException;
	private double multiplier = 1;

	public void setDetailLoggingEnabled(boolean detailLoggingEnabled)
	{
		this.detailLoggingEnabled = detailLoggingEnabled;
	}

	public void setSummaryLoggingEnabled(boolean summaryLoggingEnabled)
	{
		this.summaryLoggingEnabled = summaryLoggingEnabled;
	}

	public void setFailJobOnMicroFlowException(boolean failJobOnMicroFlowException)
	{
		this.failJobOnMicroFlowException = failJobOnMicroFlowException;
	}

	/**
	 * @param multiplier factor applied to the runners this node starts for its own flows; on one node it must
	 *                   not be below 0, or no runner would ever take a batch
	 */
	public void setMultiplier(double multiplier)
	{
		if (multiplier < 0)
		{
			throw new IllegalArgumentException("The micro-batch multiplier cannot be below 0 on a single node: " + multiplier);
		}
		this.multiplier = multiplier;
	}

	@Override
	public MicroFlowConfiguration getMicroFlowConfiguration()
	{
		return new MicroFlowConfiguration(detailLoggingEnabled, summaryLoggingEnabled, failJobOnMicroFlowException);
	}

	@Override
	public double getMultiplier()
	{
		return multiplier;
	}
}
