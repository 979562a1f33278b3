/*
 * Runs one built microflow process per request and turns the result into a MicroFlowResponse. The
 * builder injects the strategies, the dataflow process, the input and output wrappers and any
 * build failure. execute then lets the request and response strategies act on the request and this
 * process, runs the dataflow process, builds the response from the outputs and closes every input
 * and output. Build failures and anything thrown during a run become error responses instead of
 * exceptions, and cancel forwards to the dataflow process.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowStartRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseHeader;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.MicroflowRequestStrategy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.MicroflowResponseStrategy;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicroFlowProcessImpl implements MicroFlowProcess
{
    private static final Logger logger = LoggerFactory.getLogger(MicroFlowProcess.class);
    private String runtimeAgentId;

    private DataflowProcess process;
    private List<MicroFlowInput> inputs;
    private List<MicroFlowOutput> outputs;
    private MicroFlowStartRequest startRequest;
    /**
     * Set when building failed; execute then answers every request with an error response without
     * running the process.
     */
    private MicroFlowException exception;
    private MicroflowRequestStrategy requestStrategy;
    private MicroflowResponseStrategy responseStrategy;


    MicroFlowProcessImpl(MicroFlowStartRequest startRequest)
    {
        this.startRequest = startRequest;
    }
    
    @Override
    public void setRuntimeAgentId( String id )
    {
        this.runtimeAgentId = id;
    }


    void setRequestStrategy(MicroflowRequestStrategy requestStrategy)
    {
        this.requestStrategy = requestStrategy;
    }


    void setResponseStrategy(MicroflowResponseStrategy responseStrategy)
    {
        this.responseStrategy = responseStrategy;
    }


    public void setDataflowProcess(DataflowProcess process)
    {
        this.process = process;
    }


    void setMicroFlowInputs(List<MicroFlowInput> inputs)
    {
        this.inputs = inputs;
    }


    void setMicroFlowOutputs(List<MicroFlowOutput> outputs)
    {
        this.outputs = outputs;
    }


    @Override
    public MicroFlowStartRequest getStartRequest()
    {
        return startRequest;
    }


    public void setException(MicroFlowException exception)
    {
        this.exception = exception;
    }

    @Override
    public String getRuntimeAgentId()
    {
        return runtimeAgentId;
    }
    
    @Override
    public List<MicroFlowInput> getInputs()
    {
        return inputs;
    }


    @Override
    public List<MicroFlowOutput> getOutputs()
    {
        return outputs;
    }


    @Override
    public MicroFlowResponse execute(MicroFlowRequest request)
    {
        // This early return skips the monitors, the run and close.
        if (exception != null)
        {
            return generateResponse(request, exception);
        }
        logger.debug("Executing request: {}", request);

        // Monitor timings cover the whole call (execute), the strategy setup (pre) and response
        // building (post).
        Monitor processMonitor = MonitorFactory.start("MicroFlowProcess.execute");

        MicroFlowResponse response;

        try
        {
            logger
                    .debug("MicroflowProcess started:  {}", request.getHeader().getIndex());
            Monitor preMonitor = MonitorFactory.start("MicroFlowProcess.pre");
            // The strategies are given the request and this process before the run, with the
            // request strategy going first.
            requestStrategy.handleRequest(request, this);
            responseStrategy.handleRequest(request.getHeader(), this);
            preMonitor.stop();

            process.run();

            Monitor postMonitor = MonitorFactory.start("MicroFlowProcess.post");
            // The response must be built before the finally block's close, because close clears
            // each output's DataMapOutput and the record count below reads it.
            response = generateResponse(request);
            postMonitor.stop();
            logger
                    .debug("MicroflowProcess complete: {}", request.getHeader().getIndex());
        }
        catch (Throwable e)
        {
            // Catching Throwable means even Errors from a strategy or from the run become an error
            // response rather than escaping.
            logger.debug("Throwable occurred running request", e);
            response = generateResponse(request, e);
        }
        finally
        {
            // Runs on success and on failure, so inputs and outputs are released after every
            // request that got past the stored-exception check.
            close();
            processMonitor.stop();
        }
        return response;
    }


    @Override
    public void cancel()
    {
        if (process != null)
        {
            try
            {
                // Cancellation failures are logged as warnings and never thrown; a process that
                // was never set is ignored.
                process.cancel("Microflow cancelled");
            }
            catch (Exception e)
            {
                logger.warn("Error cancelling microflow: " + e.toString(), e);
            }
        }
    }


    @Override
    public void close()
    {
        closeInputs();
        closeOutputs();
    }

    private void closeInputs()
    {
        // Each wrapper's close is a no-op when nothing is attached, so closing twice is harmless.
        for (MicroFlowInput input : inputs)
        {
            input.close();
        }
    }


    private void closeOutputs()
    {
        for (MicroFlowOutput output : outputs)
        {
            output.close();
        }
    }

    private MicroFlowResponse generateResponse(MicroFlowRequest request)
    {
        MicroFlowResponse response = new MicroFlowResponse(request.getHeader(),
                new MicroFlowResponseHeader( runtimeAgentId ),
                responseStrategy.generateResponsePayload(request, outputs));
        // Sums records over all outputs; for example, outputs holding 5 and 3 records give a batch
        // size of 8.
        long totalRecords = 0;
        for (MicroFlowOutput output : outputs)
        {
            totalRecords += output.getDataMapOutput().getTotalRecords();
        }
        response.getResponseHeader().setResponseBatchSize(totalRecords);
        return response;
    }

    private MicroFlowResponse generateResponse(MicroFlowRequest request, Throwable throwable)
    {
        // Error responses carry the strategy's error payload and the throwable, and no batch size
        // is set.
        return new MicroFlowResponse(request.getHeader(), new MicroFlowResponseHeader( runtimeAgentId ),
                responseStrategy.generateErrorResponsePayload(request), throwable);
    }
}
