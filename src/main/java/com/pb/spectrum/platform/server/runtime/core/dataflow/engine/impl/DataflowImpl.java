/*
 * Holds one dataflow's stage runners, channels and context values, and drives its runs.
 * setRootNode collects runners from the node tree. initialize sizes a DataflowExecutorService to
 * the stage count and initializes each runner. run then sets up channels, applies options, starts
 * entry stages and startable channels, and blocks until all stages stop. The first error reported
 * to exceptionThrown is kept, triggers an asynchronous abort, and is rethrown at the end of run.
 * Subflows borrow their parent's statistics monitor. checkIfHanging samples progress to detect a
 * stalled run.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.cdq.util.FileUtil;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Startable;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.error.DataflowError;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.error.DataflowErrorDispatcher;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.DataflowStatisticsMonitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.StageStatisticsMonitor;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.util.tree.BranchNode;
import com.pb.spectrum.platform.server.runtime.core.util.tree.DepthFirstTreeWalker;
import com.pb.spectrum.platform.server.runtime.core.util.tree.TreeNodeVisitor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataflowImpl implements Dataflow {

	private static final Logger log = LoggerFactory.getLogger(DataflowImpl.class);
	
	/**
	 * abort waits at most ABORT_RETRY polls of ABORT_WAIT_TIME milliseconds, about 5 seconds in
	 * total, before cancelling the stages.
	 */
	private static final int ABORT_RETRY = 5;
	private static final int ABORT_WAIT_TIME = 1000;
	
    private String id = null;
    /**
     * Keyed by channel id; getChannel resolves chained ids through channelMap before looking up
     * here.
     */
    private Map<Object, Channel> channels = new HashMap<Object, Channel>();
    private ChannelMap channelMap = new ChannelMap();
    /**
     * Replaced by setRootNode with the runners found in the node tree. This order is used for
     * initialization, visiting, abort and stack dumps.
     */
    private Collection<StageRunner> stages = new ArrayList<StageRunner>();
    private ExecutorService executorService;
    private DataflowExecutorService dataflowExecutorService;
    private String exceptionThrower;
    private Throwable exceptionThrown;
    private Map<String, Object> contextData = new HashMap<String, Object>();
    private boolean initialized = false;
    private RunMode runMode;
    private boolean remote = false;
    private BranchNode<DataflowNode> rootNode = 
    	new BranchNode<DataflowNode>("root");
    private Dataflow parent;
    /**
     * Incremented at the start of each run so that checkIfHanging can tell a new run began while
     * it was sampling.
     */
    private AtomicLong executionNumber = new AtomicLong(0);
    private DataflowStatisticsMonitor statistics;
	private DataflowErrorDispatcher errorDispatcher;
	private String logsDir;
    
    void setErrorDispatcher(DataflowErrorDispatcher dispatcher) {
    	this.errorDispatcher = dispatcher;
    }
    
    @Override
	public void setParent(Dataflow parent) {
    	this.parent = parent;
    }
    
    @Override
	public Dataflow getParent() {
    	return this.parent;
    }
    
    @Override
	public RunMode getRunMode() {
		return runMode;
	}

    @Override
	public void setRunMode(RunMode runMode) {
		this.runMode = runMode;
	}

	public boolean isReportingEnabled() {
	    // A null run mode counts as reporting disabled.
	    return runMode == RunMode.BATCH;
	}
	
	public void setLogsDir(String logsDir) {
		this.logsDir = logsDir;
	}
	
    @Override
	public String getContextValue(String key) {
        return (String)contextData.get(key);
    }

    @Override
	public Map<String,Object> getContextValues() {
        // Returns a copy, so changes to the returned map do not reach this dataflow's context.
        return new HashMap<String, Object>(contextData);
    }
    
    /**
     * Sets the specified context value.
     *
     * @param key the name of the context value
     * @param value the value to set
     * @return the previous context value
     */
    @Override
	public String setContextValue(String key, String value) {
    	// A null value removes the key, so this method never stores nulls. A null key changes
    	// nothing and returns null.
    	String existingObj = null;
        
        if (key != null) {
            if (value != null) {
                existingObj = (String)contextData.put(key, value); 
            }
            else {
                existingObj = (String)contextData.remove(key);
            }
        }
        return existingObj;
    }
    
    @Override
	public String getId() {
        return id;
    }

    void setRootNode(BranchNode<DataflowNode> rootNode) {
        // Stages are rebuilt from this tree. The tree must therefore be set before initialize,
        // which sizes the stop latch from stages.
        this.rootNode = rootNode;
        
        StageRunnerTreeNodeVisitor visitor = new StageRunnerTreeNodeVisitor();
        visitNodes(visitor);
        this.stages = visitor.getData();
    }

    @Override
	public void visit(List<StageContextVisitor> visitors) throws Exception {
        
        // Each stage context is visited once per visitor, working through the visitors in list
        // order.
        for (StageContextVisitor visitor : visitors) {
            for(StageRunner stageRunner : stages) {
                visitor.visit(stageRunner.getContext());
            }
        }
    }
    
    @Override
	public void visit(StageContextVisitor visitor) throws Exception {
        for(StageRunner stageRunner : stages) {
            visitor.visit(stageRunner.getContext());
        }
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }
    
    void chainChannels(String id, String toChannelId) {
        channelMap.chainChannels(id, toChannelId);
    }
    
    @Override
	public Channel getChannel(String id) {
        // The id is resolved through channelMap's chaining before the lookup.
        String actualChannelId = channelMap.getChainedChannelId(id);
        return channels.get(actualChannelId);
    }
    
    void addChannel(Object key, Channel channel) {
        channels.put(key, channel);
    }
    
    public Collection<Channel> getChannels() {
        return channels.values();
    }
    
    @Override
	public Collection<StageRunner> getStages() {
        return stages;
    }
    
    @Override
	public void initialize() {
        Monitor monitor = MonitorFactory.start("Dataflow.initialize");
        try {
	    	
	    	// create a new statistic monitor instance
	    	this.statistics = null;
	    	
	    	// start the statistics monitor only if this is a top level dataflow
	    	if (parent == null && getStatisticsMonitor() != null) {
	    		getStatisticsMonitor().start(this.contextData, 
	    				(runMode!=null)?runMode.toString():"unspecified", remote);
	    	}
	    	
	        // The latch count equals stages.size(), so run returns only after stopStage has been
	        // called that many times.
	        this.dataflowExecutorService = 
	            new DataflowExecutorService(executorService, stages.size());
	        for(StageRunner stageRunner : stages) {
	            stageRunner.initialize(this); 
	        }
	        // channels are initialized when the dataflow is run
	        initialized = true;
        }
        finally {
        	monitor.stop();
        }
    }
    
    @Override
	public void cleanup() {
        // Does nothing unless initialize ran. It also clears the stored error so that the next run
        // does not rethrow an old failure.
        if (initialized) {
	        for(StageRunner stageRunner : stages) {
	            stageRunner.getContext().cleanup();
	        }
	        exceptionThrown = null;
	        initialized = false;
        }
    }
    

    @Override
	public void run() {
    	run(null);
    }
    
    @Override
	public void run(Map<String,String> options) {

    	// Counted before the initialized check, so even a call that fails changes the number
    	// checkIfHanging compares against.
    	executionNumber.incrementAndGet();
    	
    	Monitor monitor = MonitorFactory.start("Dataflow");
    	
    	try {
	        if(!initialized) {
	            throw new IllegalStateException("Dataflow " + id
	                + " has not been initialized.");
	        }
	        
	        // initialize channels
	        for(Channel channel : channels.values()) {
	            // Channels are set up on every run rather than in initialize.
	            channel.initialize();
	        }	        
	        try {

	            // set dynamic options
	            if (options != null) {
	                // Options go through the node tree rather than straight to stages, so that
	                // subflow option converters can rename them.
	                DynamicOptionSetter optionSetter = 
	                    new DynamicOptionSetter(options);
	                optionSetter.walk(rootNode);
	            }
	            
	            List<StageRunner> runnersToStart = new ArrayList<StageRunner>();
	            for(StageRunner stageRunner : stages) {
	                ServerStageContext context = stageRunner.getContext();
	                context.initializeStatistics();
	            	// Stages with no inputs, no outputs, or dynamic input ports are started
	            	// directly; all other stages are not started here.
	            	if (context.getNumberInputPorts() == 0
	            	 || context.getNumberOutputPorts() == 0 
	            	 || context.getDescriptor().getMetadata().isAllowDynamicInputPorts()) {
	            		runnersToStart.add(stageRunner);
	            	}
	            }
	            
	            runnersToStart.forEach(StageRunner::start);
	            
	            // start channels
	            for (Channel channel : channels.values()) {
	            	if (channel instanceof Startable) {
	            		((Startable)channel).start();
	            	}
	            }
	           
	            // Blocks until every stage has stopped and every submitted future has completed.
	            dataflowExecutorService.submit();
	            // Only the first reported error is kept. It is rethrown with the id and thrower,
	            // for example "df1-Reader threw IOException: disk full".
	            if (exceptionThrown != null) {
	                String message = id + "-" + exceptionThrower + " threw "  + 
	                        exceptionThrown.getClass().getSimpleName() + 
	                        ((exceptionThrown.getMessage() != null) ? 
	                                (": " + exceptionThrown.getMessage()) : "");
	                throw new RuntimeException(message, exceptionThrown);
	            }
	        } catch(java.lang.InterruptedException ignore) {
	            // An interrupt ends the wait early; the interrupt is set again on the thread
	            // rather than rethrown.
	            Thread.currentThread().interrupt();
	        }
	        if(log.isTraceEnabled()) {
	        	log.trace("Finished " + id);
	        }
    	}
        finally {
        	try {

            	// if this is not a subflow, stop the statistics monitor
                if (parent == null) {
                	if (getStatisticsMonitor() != null) {
                		getStatisticsMonitor().finish();
                	}
                }
    	    }
    		finally {
    			monitor.stop();
    		}
        }
    }
    
    /**
     * Starts the specified stage runner.
     */
    void startStage(StageRunner stageRunner) {
    	dataflowExecutorService.startStage(stageRunner);
    }
    
    void stopStage(StageRunner stageRunner) {
        dataflowExecutorService.stopStage(stageRunner);        
    }
    
    @Override
	public synchronized void exceptionThrown(String thrower, Throwable e) {
    	exceptionThrown(thrower, null, e);
    }    
    
    @Override
	public synchronized void exceptionThrown(String thrower, DataMap lastData, 
    		Throwable e) {
    	
    	// Synchronized so that two stages failing at once cannot both be recorded as the first.
    	// Every error is dispatched or logged, but only the first is stored and triggers an abort.
    	DataflowError error = 
    		new DataflowError(getId(), runMode, thrower, e, lastData);
    	if (errorDispatcher != null) {
    		errorDispatcher.dispatch(error);
    	}
    	else {
    		log.error(error.toString(false));
    	}
    	
        if (exceptionThrown == null) {
            exceptionThrower = thrower;
            exceptionThrown = e;
            try {
                // error in dataflow, so abort
                abort();
            } catch (Exception e1) {
                // ignore
            }
        }
    }
    
    @Override
	public boolean abort() throws Exception {
        
        // The work runs on a new thread, so abort returns true at once. A stage thread reporting
        // an error through exceptionThrown is not held waiting for the stages, its own included.
        new Thread(() -> {
        	try {
        		// loop through the stage runners and set stop execution flag
        		for (StageRunner stage : stages) {
        		    // Each runner is flagged to stop first. The channels are then aborted so that
        		    // stages blocked on them wake up, and after that they are closed.
        		    stage.canceling();
        		}
        		
        		// unblock the channels on each stage if they are blocked
        		for(Channel channel : channels.values()) {
        		    channel.abort();
        		}
        		// close the channels
        		for(Channel channel : channels.values()) {
        		    channel.close();
        		}
        		
        		// wait for the engine to shut down the workers, but put a wait time on
        		// it since we will block this thread
        		int x = 0;
        		// Polls up to 5 times, one second apart. A null executor service, before
        		// initialize, also waits the full time.
        		while (x < ABORT_RETRY
        				&& (dataflowExecutorService == null 
        					|| !dataflowExecutorService.isFinished())) {
        			Thread.sleep(ABORT_WAIT_TIME);
        			x++;
        		}
        		
        		// now cancel to make sure they are shutdown
        		for (StageRunner stage : stages) {
            		// Cancelled whether or not the stages finished within the wait.
            		stage.cancel();
            	}
        	}
        	catch (InterruptedException e) {
        		Thread.currentThread().interrupt();  // restore interrupted state
        	}
        	
        }).start();
        
        return true;
    }
    
    private void visitNodes(TreeNodeVisitor visitor) {
        
        // traverse the dataflow nodes with the given visitor
        DepthFirstTreeWalker walker = 
            new DepthFirstTreeWalker(visitor);
        walker.walk(rootNode);        
    }


    public boolean isRemote() {
        return remote;
    }


	@Override
	public void setRemote(boolean remote) {
		this.remote = remote;
	}


	@Override
	public Collection<StageRunner> getStage(String id) {
	    
		// One id can match several runners, so every match is returned; the list is empty when
		// none match.
		List<StageRunner> matchingStages = new ArrayList<StageRunner>();
	    for(StageRunner stage : stages) {
	        if (stage.getId().equals(id)) {
	        	matchingStages.add(stage);
	        }
	    }
	    return matchingStages;
	}


	@Override
	public DataflowStatisticsMonitor getStatisticsMonitor() {
	
		// Resolved lazily: a subflow reuses its parent's monitor, and a top-level dataflow builds
		// one from its current id, run mode, context and tree.
		if (this.statistics == null) {
			// if we have a parent, see if we can get the monitor from that 
			if (this.parent != null) {
				this.statistics = parent.getStatisticsMonitor();
			}
			else {
				this.statistics = new DataflowStatisticsMonitor(this.id, 
						this.runMode, getContextValues(), this.rootNode);
			}
		}
		return statistics;
	}
	
	@Override
	public void checkIfHanging() {
		// Takes up to 5 samples, 5 seconds apart. The flow is hung only if some stage is running,
		// every running stage is blocked, and the total of records read plus written stays the
		// same.
		long currentExecutionNumber = executionNumber.get();
		boolean isHanging = true;
		// last total of records read and written by all stages 
		long previousTotalRecords = 0;
		int numChecks = 0;

		while(numChecks < 5) {
			// A newer run means the run being checked has ended, so it is not hung.
			if(executionNumber.get() != currentExecutionNumber) {
				// it started running again since this thread was started, 
				// so this should not be a hang
				log.debug("Dataflow was run again");
				isHanging = false;
				break;
			}
			
			try {
				long currentTotalRecords = 0;
				boolean hasRunningStage = false;
				for(StageRunner stage : getStages()) {
					if(stage.isRunning()) {
						hasRunningStage = true;
						// One running stage that is not blocked is enough to rule out a hang.
						if(!stage.isBlocked()) {
							isHanging = false;
							break;
						}
					}
					
					StageStatisticsMonitor stageStats = null;
					// A stage without a context or statistics adds nothing to the total.
					if(stage.getContext() != null && stage.getContext().getStatistics() != null) {
						stageStats = stage.getContext().getStatistics();
					}
					
					if(stageStats != null) {
						try {
							currentTotalRecords += 
								stage.getContext().getStatistics().getRecordsRead()
								+ stage.getContext().getStatistics().getRecordsWritten();
						}catch(NullPointerException e) {
						}
					}
				}
				
				//if we are reporting a hung dataflow then there should be at least one running
				//stage
				isHanging = isHanging && hasRunningStage;

				if(isHanging) {
					if (log.isDebugEnabled()) {
						log.debug(numChecks + ": Previous records=" 
							+ previousTotalRecords + ", current records=" + currentTotalRecords);
					}
					// A zero previous total always counts as unchanged, so the first sample only
					// sets a baseline. Totals of 100 at all five samples end in a hang, while 100
					// followed by 150 ends the check as not hung.
					if(previousTotalRecords == 0 || previousTotalRecords == currentTotalRecords) {
						previousTotalRecords = currentTotalRecords;
						Thread.sleep(5000);
						numChecks++;
					}else {
						isHanging = false;
						break;
					}
				}else {
					break;
				}
			}catch(InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}


		//all the stages are blocked and the number of records read + written by all the stages
		//is not changing, this is probably a hanging dataflow.
		//create a thread dump and report it as an error.
		if(isHanging) {
			// If an error is already stored, it is wrapped with the hang message and
			// exceptionThrown is not called again. Otherwise the hang is reported through
			// exceptionThrown, which stores it and aborts.
			try {
				String filename = "hung_df_" + getId() + "_" + System.currentTimeMillis() + ".txt"; 
    			filename = FileUtil.convertToValidFilename(filename);
    			// A null logsDir makes File treat the name as relative to the working directory.
    			File threadDumpFile = new File(logsDir, filename);
				dumpStageStacks(threadDumpFile);
				if(exceptionThrown != null) {
	                String message = id + "-" + exceptionThrower + " threw "  + 
	                        exceptionThrown.getClass().getSimpleName() + 
	                        ((exceptionThrown.getMessage() != null) ?
	                                (": " + exceptionThrown.getMessage())
	                                : "");
	                message += "\n\n";
	                message += "Dataflow " + getId() + " had all threads blocked and was determined to be hung.  Thread dump created "
	                	+ filename;
	                
	                exceptionThrown = new RuntimeException(message, exceptionThrown);
    			}else {
    				String message = "Dataflow " + getId() + " had all threads blocked and was determined to be hung.  Thread dump created "
                        	+ filename;
    				this.exceptionThrown("Hanging Dataflow Thread", 
    					new RuntimeException(message));
    			}
			}catch(Exception e) {
				log.error("Error reporting hanging dataflow " + getId(), e);
			}
		}
	}
	
	/**
	 * Uses a df_ prefix, does not pass the name through FileUtil, and logs failures instead of
	 * throwing them.
	 */
	public void dumpStageStacks() {
		try {
			String filename = "df_" + getId() + "_" + System.currentTimeMillis() + ".txt";
			File threadDumpFile = new File(logsDir, filename);
			dumpStageStacks(threadDumpFile);
		} catch (Exception e) {
			log.error("Error dumping stage stacks", e);
		}
	}
	
	private void dumpStageStacks(File file) throws IOException {
		// Try-with-resources closes the writer even if a dumpStack call throws. All runners write
		// into one file in stage order.
		try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
			for (StageRunner runner : getStages()) {
				runner.dumpStack(writer);
			}
		}
	}
}
