/*
 * Runs a worker loop that takes micro-flow requests from a receiver, executes each one on a single
 * process, records the elapsed time in the response header and passes the response to a sender.
 * The loop repeats until stop is called. On exit it drains any requests still waiting and answers
 * each with a null response. call returns the number of non-null requests executed.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.hazelcast.spi.exception.DistributedObjectDestroyedException;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseHeader;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.NullResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcess;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SecuredRunnable
public class MicroFlowRunner implements Callable<Integer>
{
	private final static Logger logger = LoggerFactory.getLogger(MicroFlowRunner.class);

	private MicroFlowProcess process;
	/**
	 * Volatile because stop writes this flag while the call loop reads it, so the loop sees the
	 * change.
	 */
	private volatile boolean stopped;
	private int numExecutions;
	private boolean runningRequest;
	private MicroFlowRequestReceiver receiver;
	private MicroFlowResponseSender sender;

	public MicroFlowRunner(MicroFlowRequestReceiver receiver, MicroFlowResponseSender sender, MicroFlowProcess process)
	{
		this.receiver = receiver;
		this.sender = sender;
		this.process = process;
	}

	@Override
	public Integer call()
	{
		logger.debug("Starting");
		try
		{
			while (!stopped)
			{
				try
				{
					MicroFlowRequest request = nextRequest();
					long start = System.currentTimeMillis();
					MicroFlowResponse response = executeRequest(request);
					if (response != null)
					{
						// The elapsed time covers both execute and the process.close in
						// executeRequest's finally block.
						response.getResponseHeader().setExecutionTime(System.currentTimeMillis() - start);
						sendResponse(response);
					}
				}
				catch (DistributedObjectDestroyedException e)
				{
				}
				catch (Exception ex)
				{
					// Any other exception is only logged, and the loop goes on to the next
					// request.
					logger.error("Unable to get request", ex);
				}
			}
		}
		finally
		{
			cleanup();
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Finished");
		}

		return numExecutions;
	}

	private MicroFlowResponse executeRequest(MicroFlowRequest request)
	{
		logger.debug("Executing MicroFlow: " + request);
		if (request == null)
		{
			return null;
		}

		try
		{
			// Counted before execute, so a request whose execution throws is still counted.
			numExecutions++;
			runningRequest = true;
			return process.execute(request);
		}
		finally
		{
			// Runs even when execute throws, so the process is closed and runningRequest is reset
			// after every request.
			process.close();
			runningRequest = false;
		}
	}

	public void stop(boolean cancelProcess)
	{
		// The loop checks the flag only after the current receive and execute return;
		// cancelProcess also cancels the process.
		stopped = true;
		if (cancelProcess)
			process.cancel();
	}

	@Override
	public String toString()
	{
		return "MicroFlowRunner [numExecutions=" + numExecutions + ", runningRequest=" + runningRequest + ", stopped=" + stopped
			+ ", startRequest=" + process.getStartRequest() + "]";
	}

	private MicroFlowRequest nextRequest()
	{
		return (MicroFlowRequest) receiver.receive();
	}

	private void sendResponse(MicroFlowResponse response)
	{
		logger.debug("Sending response: {}", response);
		if (response != null)
		{
			sender.send(response);
		}
	}

	private void cleanup()
	{
		logger.debug("Cleaning up...");
		MicroFlowRequest request;
		// Draining stops at the first null from receive, and each request taken here gets a
		// NullResponse built from its own header.
		while ((request = nextRequest()) != null)
		{
			logger.debug("...sending null response...");
			sendResponse(new NullResponse(request.getHeader(), new MicroFlowResponseHeader(process.getRuntimeAgentId())));
		}
		logger.debug("...Cleaned up");
	}
}
