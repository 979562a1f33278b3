/*
 * Holds three immutable flags: detail logging, summary logging, and whether a job fails on a micro
 * flow exception. JAXB binds them through its fields from a microFlowConfiguration element, and
 * code builds one through the three-argument constructor.
 */
package com.pb.spectrum.platform.server.config.api.microflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "microFlowConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class MicroFlowConfiguration implements Serializable
{
	private boolean detailLoggingEnabled;

	private boolean summaryLoggingEnabled;

	private boolean failJobOnMicroFlowException;

	/**
	 * Only JAXB uses this constructor; every flag then starts false until the XML sets it.
	 */
	private MicroFlowConfiguration()
	{
	}

	/**
	 * The arguments follow field order: detail logging, then summary logging, then failing the job
	 * on an exception.
	 */
	public MicroFlowConfiguration(boolean detailLoggingEnabled, boolean summaryLoggingEnabled,
			boolean failJobOnMicroFlowException)
	{
		this.detailLoggingEnabled = detailLoggingEnabled;
		this.summaryLoggingEnabled = summaryLoggingEnabled;
		this.failJobOnMicroFlowException = failJobOnMicroFlowException;
	}

	public boolean isDetailLoggingEnabled()
	{
		return detailLoggingEnabled;
	}

	public boolean isSummaryLoggingEnabled()
	{
		return summaryLoggingEnabled;
	}

	public boolean isFailJobOnMicroFlowException()
	{
		return failJobOnMicroFlowException;
	}
}
