/*
 * Tracks one run of a dataflow's stage runners. Each started stage is submitted to the executor
 * inside a wrapper that runs it under the authentication captured when this object was built. Each
 * stopped stage counts down a latch sized to the expected stage count. submit blocks until that
 * latch reaches zero, then waits on every collected future and logs execution failures instead of
 * rethrowing them. isFinished reports whether every expected stop has been counted.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.server.security.SecurityHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;

public class DataflowExecutorService {
    
    private static Log log = LogFactory.getLog(DataflowExecutorService.class);

    /**
     * Wrapped in a synchronized list so that concurrent startStage calls can add to it; it holds
     * one future per started stage.
     */
    private Collection<Future> futures = 
        Collections.synchronizedList(new ArrayList<Future>());
    private ExecutorService executor;
    private CountDownLatch latch;
    private Authentication authentication;
    
    /**
     * count must equal the number of stopStage calls expected, for example 3 stages give a latch
     * of 3. The authentication is read from the constructing thread.
     */
    DataflowExecutorService(ExecutorService executor, int count) {
        this.executor = executor;
        this.latch = new CountDownLatch(count);
        authentication = SecurityHelper.getInstance().getAuthentication();
    }
    
    public void submit() throws InterruptedException {
        
        // wait for all stages to finish
        latch.await();
        
        // wait for the submitted stage runners to complete
        for(Future future : futures) {            
            try {
                future.get();
            } catch (ExecutionException e) {
                log.warn("Error getting from future", e);
            }
        }
    }
    
    public void startStage(StageRunner stageRunner) {
        futures.add(executor.submit(new AuthenticatedStageRunner(stageRunner)));
    }
    
    public void stopStage(StageRunner stageRunner) {
        // The runner argument is ignored and only the count matters. If stops exceed count, submit
        // returns early; if there are fewer stops than count, submit blocks.
        latch.countDown();
    }
    
    public synchronized List invokeAll(Collection<Callable<Object>> tasks) 
        throws InterruptedException {
        return executor.invokeAll(tasks);
    }
    
    public boolean isFinished() {
        return latch.getCount() == 0;
    }
    
    /** 
     * Runs a StageRunner and sets the authentication into the dataflow thread
     */
    private class AuthenticatedStageRunner implements Callable<Object> {

        private StageRunner stageRunner;
        
        AuthenticatedStageRunner(StageRunner runner) {
            this.stageRunner = runner;
        }
        
        @Override
        public Object call() throws Exception {
            
            try {
                SecurityHelper.getInstance().setAuthentication(authentication);
                return stageRunner.call();
            } finally {
                // Clears the authentication afterwards so the worker thread does not carry it into
                // its next task.
                SecurityHelper.getInstance().logout();
            }
        }
    }
    
}
