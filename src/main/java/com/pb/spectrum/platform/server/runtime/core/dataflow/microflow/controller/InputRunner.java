/*
 * Copies each DataMap from one input to one output until the input returns null or cancel() is
 * called, and returns how many records it copied. An AbortedException ends the copy quietly. Any
 * other Throwable, Errors included, goes to the ExceptionHandler with runnerId and is not
 * rethrown. Both ends are closed in finally on every path, so call() always returns the count
 * copied before it stopped.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.AbortedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * InputRunner reads data from an input and writes it to an output.
 * 
 */
@SecuredRunnable
public class InputRunner implements Callable<Long> {
    private static final Log log = LogFactory.getLog(InputRunner.class);
 
    private final String runnerId;
    private DataMapInput dataMapInput;
    private DataMapOutput dataMapOutput;
    /**
     * Set only by cancel() and checked before each read, so a cancel takes effect between records,
     * not during a read that is already waiting.
     */
    private boolean cancelled;
    private long count;
    private ExceptionHandler exceptionHandler;
    
    public InputRunner(String runnerId, DataMapInput dataMapInput, DataMapOutput dataMapOutput, ExceptionHandler exceptionHandler) {
    	
        this.runnerId = runnerId;
        assert dataMapInput != null : "dataMapInput cannot be null";
        assert dataMapOutput != null : "dataMapOutput cannot be null";
        
        this.dataMapInput = dataMapInput;
        this.dataMapOutput = dataMapOutput;
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public Long call() {
		try {  
			DataMap dataMap;
			if (log.isDebugEnabled()) {
	            log.debug("Reading from dataMapInput: " + dataMapInput);
			}
			// Cancellation is checked first, so once cancelled no further record is read or lost
			// in flight.
			while (!cancelled && ((dataMap = dataMapInput.read()) != null)) {
				dataMapOutput.write(dataMap);
				count++;
			}
		} catch (AbortedException e) {
		} catch (Throwable t) {
			// Reporting instead of throwing lets the finally block close both ends and still
			// return the partial count.
			exceptionHandler.handleException(runnerId, t);
		} finally {
			if (log.isDebugEnabled()) {
				log.debug("Closing dataMapOutput: " + dataMapOutput);
			}
			// Input is closed before output. Both closes run even after failure or cancel, which
			// signals the end of data downstream.
			dataMapInput.close();
			dataMapOutput.close();
		}
		return count;
	}

	public void cancel() {
    	cancelled = true;
    }
}
