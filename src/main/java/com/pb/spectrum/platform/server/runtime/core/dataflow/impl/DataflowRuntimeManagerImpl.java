/*
 * Manages the runtime side of dataflows. It builds DataflowProcess instances from published
 * definitions, single stages or inspection data, tracks which top-level processes are running, and
 * reports counts and thread-pool figures over JMX. Every creation path wraps a Dataflow from the
 * injected factory in a DataflowProcessImpl that has its own event publisher. Each path also
 * stores the current user in the process context, subscribes this manager to the process's state
 * changes, and adds the standard visitors and statistics decorator. State-change events fill
 * runningProcessMap, which cancel, the JMX attributes and a periodic hanging-dataflow check all
 * read. Publish, unpublish and delete notifications are only re-fired as events on the injected
 * dispatcher.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl;

import com.g1.cdq.util.NamedThreadFactory;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.RowSorterFactory;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.Namespace;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.eventing.impl.SimpleProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.DataMapEntry;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.DataflowInspection;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.InspectionInfo;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.InspectionInputData;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.LocalFilesNotSupportedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.ClientStreamConsumerVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.CollectionSinkChannel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.FileStreamConsumerVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.IterableSourceChannel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.DataflowStatisticsDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.DataflowStatisticsDispatcher;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowPublishedEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowStateChangeEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowUnpublishedEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.collector.CollectorStageVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.monitor.MonitorStageVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.sort.SorterStageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.DataflowDataMarshallerFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.DataflowInspectionDecorator;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.job.MalformedRecordDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Exposed as a JMX managed resource, so the annotated attributes and the cancel operation can be
 * called from a JMX console. As an EventListener it receives DataflowStateChangeEvent from every
 * process it creates, and it uses those events to keep its map of running top-level processes.
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=DataflowRuntimeManager", description = "Dataflow Runtime Manager")
public class DataflowRuntimeManagerImpl implements DataflowRuntimeManager, EventListener {
    private static final Logger logger = LoggerFactory.getLogger(DataflowRuntimeManager.class);
    
    /**
     * Passed to DataflowInspectionDecorator as its record limit, so an inspection run is capped at
     * 50 records.
     */
    public static final int MAXIMUM_INSPECTION_RECORDS = 50;
    //how often we check for hanging workflows
    private static final long HANGING_DATAFLOW_CHECK_TIME_MS = 30000;

    /**
     * Used only by previewStage, to look up a stage registration and count its output ports.
     */
    private StageRuntimeManager stageRuntimeManager;
    /**
     * Manager-wide publisher for published and unpublished events; it is separate from the
     * per-process publishers created in each createDataflowProcess.
     */
    private ProductEventRuntimePublisher eventDispatcher;
    private RowSorterFactory rowSorterFactory;
    private DataflowDataMarshallerFactory dataflowDataMarshallerFactory;
    /**
     * Runs inspection processes in the background so inspectDataflow can return before they
     * finish; a cached pool creates threads on demand and reuses idle ones.
     */
    private ExecutorService inspectionExecutor = Executors.newCachedThreadPool(new NamedThreadFactory(
            "Dataflow-Inspection"));
    private DataflowFactory factory;
    private DataMapFactory dataMapFactory;
    /**
     * The cumulative and current statistics dispatchers are both handed to the
     * DataflowStatisticsDecorator that addVisitors applies to every new process.
     */
    private DataflowStatisticsDispatcher cumulativeDataflowStatisticsDispatcher;
    private DataflowStatisticsDispatcher currentDataflowStatisticsDispatcher;
    /**
     * Keyed by process id and holding only top-level processes that reached RUNNING and have not
     * yet reached a dead state. Hashtable synchronizes each call, because event threads write the
     * map while JMX calls and the timer thread read it.
     */
    private Map<String, RunningDataflowProcess> runningProcessMap = new Hashtable<String, RunningDataflowProcess>();
	private FileServerRuntimeManager fileServerRuntimeManager;
	/**
	 * Created in start and cancelled in stop; it stays null when the hanging check is disabled or
	 * start was never called.
	 */
	private Timer hangingDataflowTimer;
	private boolean hangingDataflowCheckEnabled = true;
	/**
	 * Used as the default "maximum_malformed_records" setting and as the limit of the
	 * MalformedRecordDataflowDecorator in inspection runs.
	 */
	private static final long DEFAULT_MAXIMUM_MALFORMED_RECORDS = 1L;

    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
		this.stageRuntimeManager = stageRuntimeManager;
	}

    public void setEventDispatcher(ProductEventRuntimePublisher dispatcher) {
        eventDispatcher = dispatcher;
    }

    public void setDataflowDataMarshallerFactory(DataflowDataMarshallerFactory dataflowDataMarshallerFactory) {
        this.dataflowDataMarshallerFactory = dataflowDataMarshallerFactory;
    }

    public void setFileServerRuntimeManager(FileServerRuntimeManager runtimeManager) {
    	this.fileServerRuntimeManager = runtimeManager;
	}

    public void setDataMapFactory(DataMapFactory dataMapFactory) {
        this.dataMapFactory = dataMapFactory;
    }

    public void setRowSorterFactory(RowSorterFactory rowSorterFactory) {
        this.rowSorterFactory = rowSorterFactory;
    }

    public void setDataflowFactory(DataflowFactory factory) {
        this.factory = factory;
    }

    public void setCumulativeDataflowStatisticsDispatcher(
            DataflowStatisticsDispatcher cumulativeDataflowStatisticsDispatcher) {
        this.cumulativeDataflowStatisticsDispatcher = cumulativeDataflowStatisticsDispatcher;        
    }
    
    public void setCurrentDataflowStatisticsDispatcher(
            DataflowStatisticsDispatcher currentDataflowStatisticsDispatcher) {
        this.currentDataflowStatisticsDispatcher = currentDataflowStatisticsDispatcher;        
    }

    /**
     * Schedules the hanging-dataflow check with a fixed delay: first after 30000 ms, then 30000 ms
     * after each run. The Timer(String) constructor creates a non-daemon thread, so stop must
     * cancel it for that thread to end.
     */
    @SystemMethod
    public void start() {
        logger.info("Started");
        //enable hanging dataflow checks
        if (this.hangingDataflowCheckEnabled) {
        	this.hangingDataflowTimer = new Timer("HangingDataflowCheck");
        	this.hangingDataflowTimer.schedule(new HangingDataflowTask(), HANGING_DATAFLOW_CHECK_TIME_MS, HANGING_DATAFLOW_CHECK_TIME_MS);
        }
    }

    @Override
	public void stop() {
    	// The null check covers a manager that was stopped without start, or that ran with the
    	// hanging check disabled.
    	if (this.hangingDataflowTimer != null) {
    		// Timer.cancel discards every scheduled task and lets the timer thread end once any
    		// run in progress finishes.
    		this.hangingDataflowTimer.cancel();
    	}
        logger.info("Stopped");
    }

    /**
     * Publish, unpublish and delete notifications all turn into events on eventDispatcher. Delete
     * differs from unpublish only by the deleted flag, which publishDataflow and unpublishDataflow
     * pass to the log message.
     */
    public void dataflowPublished(DataflowVersionDefinition dataflow, boolean updated) throws DataflowRuntimeException {
        publishDataflow(dataflow, updated);
    }

    public void dataflowUnpublished(DataflowVersionDefinition dataflow) throws DataflowRuntimeException {
        unpublishDataflow(dataflow, false);
    }

    public void dataflowDeleted(DataflowVersionDefinition dataflow) throws DataflowRuntimeException {
        unpublishDataflow(dataflow, true);
    }

    @Override
    public void handleEvent(Event event) {
        // Events of other types are ignored. Child processes are ignored too, so the map and every
        // count built from it cover top-level processes only.
        if (event instanceof DataflowStateChangeEvent) {
            DataflowStateChangeEvent stateChangeEvent = (DataflowStateChangeEvent)event;    
            DataflowProcess process = stateChangeEvent.getProcess();

            String processId = process.getProcessId();
            
            logger.debug("StateChange - {}", process);
            
            if (process.isTopLevelProcess()) {
                if (DataflowProcessState.RUNNING.equals(stateChangeEvent.getState())) {
                    // A repeated RUNNING event for the same id keeps the first entry, so its
                    // recorded start time is not reset.
                    if (!this.runningProcessMap.containsKey(processId)) {
                        this.runningProcessMap.put(processId, new RunningDataflowProcess(process));
                    }
                } else if (stateChangeEvent.getState().isDead()) {
                    this.runningProcessMap.remove(processId);
                }                
            }
        }
    }

    /**
     * Builds a process for a definition with caller-supplied decorators and settings. The factory
     * builds the dataflow, then the process is set up (context, listener), given its settings,
     * decorated in list order, and given the standard visitors. Decorators therefore see a process
     * that already has its settings.
     */
    @Override
    public DataflowProcess createDataflowProcess(String processId, DataflowVersionDefinition definition, List<DataflowDecorator> decorators, Map<String, String> settings)
            throws ValidationException {
        ProductEventRuntimePublisher dispatcher = new SimpleProductEventRuntimePublisher();
        Dataflow dataflow = factory.createDataflow(processId, definition, decorators, dispatcher);
        DataflowProcessImpl process = new DataflowProcessImpl(processId, dataflow, dispatcher);
        updateProcessContext(process);
        registerProcessListeners(process);
        // A null settings map is replaced by an empty one. A non-null map belongs to the caller
        // and is changed in place by the putAll below.
        if (settings == null) {
        	settings = new HashMap<String, String>();
        }
        // Definition properties overwrite caller settings with the same key. For example, a caller
        // value "5" for a key that the definition sets to "1" ends up as "1".
        settings.putAll(definition.getProperties());
        process.setSettings(settings);
        decorate(process, decorators);

        addVisitors(process);
        return process;
    }

    /**
     * Builds a process for inspection. For each InspectionInputData whose stage id is an input of
     * the definition, it turns the data entries into DataMaps and feeds them through an
     * IterableSourceChannel bound to that input's channel id. A null inspectData gives no input
     * channels.
     */
    @Override
    public DataflowProcess createDataflowProcess(DataflowVersionDefinition dataflowVersionDefinition, List<InspectionInputData> inspectData) throws ValidationException {
        String processId = UUID.randomUUID().toString();
        List<Channel> inputChannels = new ArrayList<Channel>();

        if (inspectData != null) {
            for (InspectionInputData inputData : inspectData) {
                DataflowInputDefinition input = dataflowVersionDefinition.getInput(inputData.getStageId());
                if (input != null) {
                    List<DataMap> dataMaps = new ArrayList<DataMap>();
                    // Each entry's value() map is converted with dataMapFactory, keeping the order
                    // of the entries.
                    for (DataMapEntry data : inputData.getInspectionData()) {
                        Map map = data.value();
                        DataMap stagerDataMap = dataMapFactory.create(map);
                        dataMaps.add(stagerDataMap);
                    }

                    Channel inputChannel = new IterableSourceChannel(input.getOutputPort().getChannel().getChannelId(),
                            dataMaps);
                    inputChannels.add(inputChannel);
                } else {
                    // An unknown input stage id fails the whole build. The error field name is the
                    // empty string.
                    ValidationResults result = new ValidationResults();
                    result.addError(ValidationErrorType.Dataflow,
                            "",
                            "The input stage id passed from InspectionInputData, cannot be located in Dataflow Definition.");
                    throw new ValidationException(result);
                }
            }
        }

        List<Channel> outputChannels = new ArrayList<Channel>();
        // Every output gets a CollectionSinkChannel with a null collection, so inspection results
        // are not gathered here. They are taken by the DataflowInspectionDecorator that
        // inspectDataflow applies.
        for (DataflowOutputDefinition dataflowOutputDefinition : dataflowVersionDefinition.getOutputs()) {
            Channel channel = new CollectionSinkChannel(dataflowOutputDefinition.getInputPort().getChannel().getChannelId(), null);
            outputChannels.add(channel);
        }

        ProductEventRuntimePublisher dispatcher = new SimpleProductEventRuntimePublisher();
        Dataflow dataflow = factory.createDataflow(dataflowVersionDefinition, inputChannels, outputChannels);

        // No decorators are applied on this path; inspectDataflow adds its own after this returns.
        DataflowProcessImpl process = createDataflowProcess(processId, dispatcher, dataflow);

        addVisitors(process);

        // Set defaults - these should be overridden by any settings copied form the DataflowVersionDefinition
        Map<String, String> settings = new HashMap<String, String>();
        // The default is set first so that putAll below lets a "maximum_malformed_records"
        // property in the definition win. With no such property the setting stays "1".
        settings.put("maximum_malformed_records", String.valueOf(DEFAULT_MAXIMUM_MALFORMED_RECORDS));

        // Override with the dataflows configuration settings
        settings.putAll(dataflowVersionDefinition.getProperties());

        process.setSettings(settings);

        return process;
    }

    /**
     * Wraps one stage as a process. Each input iterable and each output collection gets its own
     * channel, numbered by its position in the list. For example, stage "Sort" with two inputs
     * gets channel ids "Sort<uuid>.input_channel0" and "Sort<uuid>.input_channel1".
     */
    @Override
    public DataflowProcess createDataflowProcess(String stageName, List<Iterable<DataMap>> inputData, List<Collection<DataMap>> outputData, String settings, Map<String, String> options) throws ValidationException {
        String processId = UUID.randomUUID().toString();
        // Adding the random process id to the stage name gives every single-stage process its own
        // stage id, and so its own channel ids.
        String stageId = stageName + processId;
        
        List<Channel> inputChannels = new ArrayList<Channel>();
        int pos = 0;
        for (Iterable<DataMap> data : inputData) {
            inputChannels.add(new IterableSourceChannel(stageId+".input_channel"+pos, data));
            pos++;
        }
        
        List<Channel> outputChannels = new ArrayList<Channel>();
        pos = 0;
        for (Collection<DataMap> data : outputData) {
            outputChannels.add(new CollectionSinkChannel(stageId+".output_channel"+pos, data));
            pos++;
        }
        
        return createDataflowProcess(processId, stageName, stageName, stageId, inputChannels, outputChannels, settings, options);
    }

    /**
     * Same as the single-stage builder above, except that the caller supplies ready-made channels
     * and a display label separate from the stage name.
     */
    @Override
    public DataflowProcess createDataflowProcess(String stageName, String stageLabel,
                                                 List<Channel> inputChannels, List<Channel> outputChannels, String settingsString, Map<String,String> options) throws ValidationException {



        String processId = UUID.randomUUID().toString();
        String stageId = stageName + processId;


        return createDataflowProcess(processId, stageName, stageLabel, stageId, inputChannels, outputChannels, settingsString, options);
    }

    /**
     * Binds caller data to the definition's first input and, if the definition has outputs, to its
     * first output; other inputs and outputs get no channel. getInputs().get(0) requires at least
     * one input; on an empty list it throws IndexOutOfBoundsException.
     */
    @Override
    public DataflowProcess createDataflowProcess(DataflowVersionDefinition dataflowVersionDefinition,
                                                 Iterable<DataMap> inputData,
                                                 Collection<DataMap> outputData) throws ValidationException {

        DataflowInputDefinition dataflowInputDefinition = dataflowVersionDefinition.getInputs().get(0);
        DataflowChannelDefinition inputDataflowChannelDefinition = dataflowInputDefinition.getOutputPort().getChannel();

        Channel inputChannel = new IterableSourceChannel(inputDataflowChannelDefinition.getChannelId(), inputData);
        List<Channel> inputChannels = new ArrayList<Channel>();
        inputChannels.add(inputChannel);
            
        List<Channel> outputChannels = new ArrayList<Channel>();
        List<DataflowOutputDefinition> outputs = dataflowVersionDefinition.getOutputs();
            
        // With no outputs, outputChannels stays empty and outputData is never filled.
        if (outputs.size() > 0) {
            DataflowOutputDefinition dataflowOutputDefinition = outputs.get(0);
            DataflowChannelDefinition outputDataflowChannelDefinition = dataflowOutputDefinition.getInputPort().getChannel();
            
            Channel outputChannel = new CollectionSinkChannel(outputDataflowChannelDefinition.getChannelId(), outputData);
            outputChannels.add(outputChannel);
        }
            
        return createDataflowProcess(dataflowVersionDefinition, inputChannels, outputChannels);
    }

    /**
     * Uses a new default Namespace, no decorators and no option values.
     */
    @Override
    public DataflowProcess createDataflowProcess(DataflowVersionDefinition dataflowVersionDefinition, List<Channel> inputChannels, List<Channel> outputChannels) throws ValidationException {
        return createDataflowProcess(new Namespace(), dataflowVersionDefinition, null, inputChannels, outputChannels, null);
    }

    /**
     * Full definition-based builder that the two overloads above use. Decorators are passed both
     * to the factory and, afterwards, to decorate on the finished process.
     */
    @Override
	public DataflowProcess createDataflowProcess(Namespace namespace,
			DataflowVersionDefinition dataflowVersionDefinition,
			List<DataflowDecorator> decorators, List<Channel> inputChannels,
			List<Channel> outputChannels, Map<String, String> optionValues) throws ValidationException {
		String processId = UUID.randomUUID().toString();
        ProductEventRuntimePublisher dispatcher = new SimpleProductEventRuntimePublisher();

		Dataflow dataflow = factory.createDataflow(namespace, dataflowVersionDefinition, decorators, inputChannels, outputChannels, optionValues);
        DataflowProcessImpl dataflowProcess = new DataflowProcessImpl(processId, dataflow, dispatcher);
        
		// Context and listener are set before decorating, so decorators see a process that already
		// has its CurrentUser value and is tracked by this manager.
		updateProcessContext(dataflowProcess);
		registerProcessListeners(dataflowProcess);
        decorate(dataflowProcess, decorators);
        
        addVisitors(dataflowProcess);
		return dataflowProcess;
	}

    /**
     * Shared tail of the single-stage builders: the factory builds a one-stage dataflow, then the
     * process is set up and gets its visitors. Caller decorators are not applied on this path.
     */
    private DataflowProcessImpl createDataflowProcess(String processId, String stageName, String stageLabel, String stageId, List<Channel> inputChannels,
                                                      List<Channel> outputChannels, String settingsString, Map<String, String> options) throws ValidationException {

        ProductEventRuntimePublisher dispatcher = new SimpleProductEventRuntimePublisher();
        Dataflow dataflow = factory.createDataflow(stageId, stageName, stageLabel, inputChannels, outputChannels, settingsString, options);
        DataflowProcessImpl process = createDataflowProcess(processId, dispatcher, dataflow);
        
        addVisitors(process);
        return process;
    }

    /**
     * Common setup for every new process. It stores the current user in the process context and
     * registers this manager for state changes, so the process is tracked once it reaches RUNNING.
     */
    private DataflowProcessImpl createDataflowProcess(String processId, ProductEventRuntimePublisher dispatcher, Dataflow dataflow) {
        DataflowProcessImpl process = new DataflowProcessImpl(processId, dataflow, dispatcher);
        updateProcessContext(process);
        registerProcessListeners(process);
        return process;
    }

    /**
     * Registers visitors in a fixed order: sorter context, collector and file stream consumer
     * after build, then the monitor before execution. It then applies the statistics decorator.
     * Any failure of that decorator is turned into a ValidationException that carries the
     * exception's toString as its error.
     */
    private void addVisitors(DataflowProcess process)
            throws ValidationException {
        process.addPostBuildVisitor(new SorterStageContextVisitor(rowSorterFactory));
        process.addPostBuildVisitor(new CollectorStageVisitor());
        process.addPostBuildVisitor(new FileStreamConsumerVisitor(this.fileServerRuntimeManager));
        process.addPreExecuteVisitor(new MonitorStageVisitor());
        
        try {
            DataflowStatisticsDecorator statisticsDecorator = new DataflowStatisticsDecorator(cumulativeDataflowStatisticsDispatcher, currentDataflowStatisticsDispatcher);
            statisticsDecorator.decorate(process);
        } catch (Exception e) {
            e.printStackTrace();
            ValidationException except = new ValidationException();
            except.addError(e.toString());
            throw except;
        }
    }

    /**
     * Applies decorators in list order and stops at the first one that fails. A
     * ValidationException passes through unchanged; any other exception is wrapped in a new
     * ValidationException. A null list does nothing.
     */
    private void decorate(DataflowProcessImpl process, List<DataflowDecorator> decorators) throws ValidationException {
        if (decorators != null) {
            for (DataflowDecorator decorator: decorators) {
                try {
                    decorator.decorate(process);
                } catch (ValidationException e) {
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                    ValidationException except = new ValidationException();
                    except.addError(e.toString());
                    throw except;
                }
            }
        }
    }

    private void registerProcessListeners(DataflowProcess process) {
        process.registerListener(this, DataflowStateChangeEvent.class);
    }

    /**
     * Reads the user from SecurityHelper on the calling thread when the process is created, not
     * when it runs.
     */
    private void updateProcessContext(DataflowProcess process) {
        process.addContextValue("CurrentUser", getCurrentUser());
    }
    
    /**
     * Only top-level processes that are in runningProcessMap can be cancelled. An unknown or
     * already finished id is silently ignored. Failures other than DataflowRuntimeException are
     * wrapped in one.
     */
    @Override
    @ManagedOperation(description="Cancels the specified running dataflow")
    @ManagedOperationParameter(name="processID",description="Process ID of the running dataflow")
	public void cancel(String processId) throws DataflowRuntimeException {
		try {
			DataflowProcess process = getProcess(processId);
			if (process != null) {
				// The null argument is passed straight to process.cancel; what cancel does with it
				// is defined by the process.
				process.cancel(null);
			}
		} catch (DataflowRuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new DataflowRuntimeException(e);
		}
	}
    
    private DataflowProcess getProcess(String processId) {
        RunningDataflowProcess process = this.runningProcessMap.get(processId);
        return process != null ? process.getProcess() : null;
    }

    /**
     * Builds a fresh set of descriptors (process id, dataflow id, start time) from a snapshot of
     * the tracked top-level processes.
     */
    @ManagedAttribute(description="Returns an array of running dataflows")
	public Set<RunningDataflowDescriptor> getRunningDataflows() {
    	Set<RunningDataflowDescriptor> descriptors = new HashSet<RunningDataflowDescriptor>();
    	for (RunningDataflowProcess runningDataflowProcess : this.runningProcessMap.values()) {
    	    DataflowProcess process = runningDataflowProcess.getProcess();
    		descriptors.add(new RunningDataflowDescriptor(
                    process.getProcessId(),
                    process.getDataflowId(),
                    runningDataflowProcess.getStartTime()
            ));
    	}
    	return descriptors;
	}
    /**
     * Name of the user logged in on the current thread, as reported by SecurityHelper.
     */
    private String getCurrentUser() {
        return SecurityHelper.getInstance().getLoggedInUsername();
    }

    /**
     * The assert only runs when assertions are enabled. Without them, a null definition fails when
     * the event is created or fired, not here.
     */
    private void publishDataflow(DataflowVersionDefinition definition, boolean updated) {
        logger.debug("Firing published event for dataflow {}", definition != null ? definition.getName() : null);
        assert(definition != null);
        eventDispatcher.fireEvent(new DataflowPublishedEvent(definition, updated));
    }

    /**
     * The deleted flag only appears in the log message; deleted and unpublished dataflows fire the
     * same event.
     */
    private void unpublishDataflow(DataflowVersionDefinition definition, boolean deleted) {
        logger.debug("Firing unpublished event for dataflow {} deleted={}", definition != null ? definition.getName() : null, deleted);
        assert(definition != null);
        eventDispatcher.fireEvent(new DataflowUnpublishedEvent(definition));
    }

    /**
     * Counts tracked top-level processes only; child processes and processes not yet RUNNING are
     * not counted.
     */
    @ManagedAttribute(description="Approximate number of active Dataflows")
    public int getActiveDataflows() {
    	return this.runningProcessMap.size();
    }
    
    /**
     * This attribute and the thread-pool attributes below all delegate to the dataflow factory and
     * report its execution pool.
     */
    @ManagedAttribute(description="Approximate number of active threads")
    public int getActiveCount() {
    	return factory.getActiveCount();
    }

    @ManagedAttribute(description="Core number of threads")    
    public int getCorePoolSize() {
    	return factory.getCorePoolSize();
    }

    @ManagedAttribute(description="Thread Keep-Alive in Milliseconds")
    public long getKeepAliveTime() {
    	return factory.getKeepAliveTime();
    }
    
    @ManagedAttribute(description="Largest number of threads that have ever simultaneously been in the pool")
    public int getLargestPoolSize() {
    	return factory.getLargestPoolSize();
    }
    
    @ManagedAttribute(description="Maximum allowed number of threads")
    public int getMaximumPoolSize() {
    	return factory.getMaximumPoolSize();
    }
   
    @ManagedAttribute(description="Current number of threads")
    public int getPoolSize() {
    	return factory.getPoolSize();
    }

    @ManagedAttribute(description="Approximate total number of tasks that have completed execution")
    public long getCompletedTaskCount() {
    	return factory.getCompletedTaskCount();
    }
    
    @ManagedAttribute(description="Approximate total number of tasks that have been scheduled for execution")
    public long getTaskCount() {
    	return factory.getTaskCount();
    }

    /**
     * Callers need CREATE or WRITE permission on the dataflow name. The method checks the
     * inspection input, builds the process under the INSPECTION run mode, decorates it for
     * malformed records and preview capture, builds it, and runs it asynchronously. It returns the
     * preview path and any client file resources at once, before the run finishes.
     */
    @PreAuthorize("hasPermission(#inspectionData.dataflowVersionDefinition.name, 'Platform.Dataflow', 'CREATE') or hasPermission(#inspectionData.dataflowVersionDefinition.name, 'Platform.Dataflow', 'WRITE')")
    public InspectionInfo inspectDataflow(DataflowInspection inspectionData, String responseFormat) throws DataflowRuntimeException {
        DataflowVersionDefinition dataflowVersionDefinition = inspectionData.getDataflowVersionDefinition();
        List<InspectionInputData> inspectionInputData = inspectionData.getInspectionInputData();
        
        // Input lists are required to hold at least one entry with a non-empty entry collection. A
        // null list or an empty list skips this check; otherwise, with every entry empty, the call
        // fails.
        if (inspectionInputData != null) {
            boolean nonEmptyListExists = false;
            for (InspectionInputData inputData : inspectionInputData) {
                for (DataMapEntry dataEntry : inputData.getInspectionData()) {
                    if (dataEntry.getEntries() != null && dataEntry.getEntries().size() > 0) {
                        nonEmptyListExists = true;
                        // break leaves only the inner loop, so later inputs are still scanned.
                        // This does not change the result.
                        break;
                    }
                }
            }
            if (!nonEmptyListExists && inspectionInputData.size() > 0) {
                logger.debug("Found no non-empty lists");
                throw new DataflowRuntimeException("Unable to inspect the dataflow because no input data was provided");
            }
        }

        // RunMode is bound for the build and released in finally on every path, including
        // failures.
        RunMode.bind(RunMode.INSPECTION);
        try {
            // The malformed-record decorator is applied before the inspection decorator, both on
            // the process returned here and before postBuild, which builds the process and runs
            // its post-build visitors.
            DataflowProcess dataflowProcess = createDataflowProcess(dataflowVersionDefinition, inspectionInputData);
            DataflowDecorator decorator = new MalformedRecordDataflowDecorator(DEFAULT_MAXIMUM_MALFORMED_RECORDS);
            decorator.decorate(dataflowProcess);
            DataflowInspectionDecorator dataflowInspectionDecorator = new DataflowInspectionDecorator(dataflowVersionDefinition, MAXIMUM_INSPECTION_RECORDS, responseFormat, dataflowDataMarshallerFactory);
            dataflowInspectionDecorator.decorate(dataflowProcess);

            dataflowProcess.postBuild();
            dataflowProcess.setRunMode(RunMode.INSPECTION);

            ClientStreamConsumerVisitor cscv = new ClientStreamConsumerVisitor();
            // Passes on whether the client accepts local files; the visitor collects file
            // resources returned in InspectionInfo and may throw LocalFilesNotSupportedException.
            cscv.setClientFileSupported(inspectionData.isClientFileSupported());
            dataflowProcess.accept(cscv);

            // Submitting hands the process to the inspection pool; any exception from the run
            // stays in the discarded Future.
            inspectionExecutor.submit(dataflowProcess);
            
            return new InspectionInfo(dataflowInspectionDecorator.getPreviewPath(), cscv.getFileResources());
        } catch (LocalFilesNotSupportedException e) {
            throw e;
        } catch (Exception e) {
            throw new DataflowRuntimeException(e);
        } finally {
            RunMode.unbind();
        }
    }
    
    /**
     * Runs one stage on in-memory data and returns one collection per output port of the
     * registered stage, in port order. For example, a stage with two output ports returns two
     * lists, which stay empty if every input was empty. Validation failures are rethrown as
     * DataflowRuntimeException.
     */
    public List<Collection<DataMap>> previewStage(String stageName, String settings, Map<String, String> options, List<Iterable<DataMap>> inputData) throws DataflowRuntimeException {
        try {
            StageRegistration registration = stageRuntimeManager.getRegisteredStage(stageName);
            if (registration == null) {
                throw new DataflowRuntimeException("Unable to find stage " + stageName);
            }
            // The number of result collections comes from the stage's declared output ports, so
            // each CollectionSinkChannel has a list to fill.
            int outputCount = registration.getMetadata().getStageInterface().getOutputPorts().size();
            
            List<Collection<DataMap>> outputData = new ArrayList<Collection<DataMap>>();
            for (int x = 0; x < outputCount; x++) {
                outputData.add(new ArrayList<DataMap>());
            }
            
            this.preview(stageName, settings, options, inputData, outputData);
            
            return outputData;
        } catch (ValidationException e) {
            throw new DataflowRuntimeException(e);
        }
    }

    /**
     * If there is at least one input and every input yields no rows, it returns without building a
     * process, leaving the output collections empty. An empty input list still runs the stage.
     * Otherwise the process runs in REALTIME mode with the given options.
     */
    private void preview(String stageName, String settings, Map<String, String> options, List<Iterable<DataMap>> inputData, List<Collection<DataMap>> outputData) throws ValidationException {
        boolean nonEmptyListExists = false;
        
        // Each input is iterated once here to test for data before the process reads it.
        for (Iterable<DataMap> inputDataMaps : inputData) {
            for (DataMap data : inputDataMaps) {
                nonEmptyListExists = true;
            }
        }
        if (!nonEmptyListExists && inputData.size() > 0) {
            logger.debug("Found no non-empty lists");
            return;
        }

        DataflowProcess process = createDataflowProcess(stageName, inputData, outputData, settings, options);

        process.run(RunMode.REALTIME, options);
    }
    
    // Check for hanging dataflows.
    private void checkForHangingDataflows() {
    	// iterate over the currently running dataflows
    	List<RunningDataflowProcess> runningProcesses = new ArrayList<RunningDataflowProcess>(this.runningProcessMap.values());
        // call checkIfHanging on the root dataflows
    	for (RunningDataflowProcess runningProcess: runningProcesses) {
    	    // Each process's Dataflow carries out its own hang check; this task only triggers it
    	    // for every tracked top-level process.
    	    Dataflow df = runningProcess.getProcess().getDataflow();
    	    df.checkIfHanging();
    	}
    }
    
    /**
     * Runs on the timer thread. Exceptions are logged instead of thrown because an exception
     * escaping a TimerTask ends the Timer thread and cancels all of its later runs.
     */
    private class HangingDataflowTask extends TimerTask {
		@Override
		public void run() {
			try {
				checkForHangingDataflows();
			} catch (Exception e) {
				logger.warn("Problem checking for hanging dataflows", e);
			}
		}
    }

}
