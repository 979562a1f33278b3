/*
 * Builds executable DataflowImpl instances from three kinds of input: a full dataflow definition
 * with caller-supplied channels, a single registered stage, or a definition with no external
 * channels. Each entry point creates the dataflow, registers any given channels, merges global
 * system options with the definition's properties, and passes the stage set to configureStages.
 * configureStages turns each stage definition into a tree node. Ordinary stages become leaf nodes
 * holding one or more StageRunner objects. Stages whose registration carries a dataflow definition
 * become branch nodes, built by recursing through configureSubflow under a namespace extended by
 * the stage label. Channels are created lazily by namespaced id inside the one shared dataflow, so
 * ports of different stages that name the same id meet in one channel object, and
 * updateDataflowNodes finally hangs all nodes under a root branch with option converters attached.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.platform.ChildDataflow;
import com.g1.dcg.platform.SystemOptions;
import com.g1.dcg.platform.nested.NestedDataflowFactory;
import com.g1.dcg.stage.License;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.CommonConfiguration;
import com.pb.spectrum.platform.server.common.CompositeClassLoader;
import com.pb.spectrum.platform.server.common.Namespace;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformer;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerDefinition;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerException;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerFactory;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.scheduling.ProductScheduleManagerFactory;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.GlobalSystemOptions;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOption;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.OptionTarget;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.DataflowStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ChildDataflowProcessFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.SettingsFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageConverter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.error.DataflowErrorDispatcher;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.NestedDataflowFactoryImpl;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.stage.DataflowStageRegistrationFactory;
import com.pb.spectrum.platform.server.runtime.core.license.LicenseRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageProvider;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.util.tree.BranchNode;
import com.pb.spectrum.platform.server.runtime.core.util.tree.LeafNode;
import com.pb.spectrum.platform.server.runtime.core.util.tree.TreeNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collaborators arrive through setters, and the build paths dereference configuration,
 * stageRuntimeManager, microFlowStageConverter, settingsFactory, stageContextVisitors,
 * defaultInterfaces and productScheduleManagerFactory without null checks. These must therefore be
 * injected before any createDataflow call; only the executor is treated as optional by the pool
 * statistics methods.
 */
public class DataflowFactoryImpl implements DataflowFactory {
	private static final Logger logger = LoggerFactory.getLogger(DataflowFactoryImpl.class);
	public static final String DATAFLOW_THREAD_NAME = "Dataflow";
	private StageRuntimeManager stageRuntimeManager;
	private LicenseRuntimeManager licenseRuntimeManager;
	private ChildDataflowProcessFactory childDataflowProcessFactory;
	private DataflowRuntimeManager dataflowRuntimeManager;
	private TypeRuntimeManager typeRuntimeManager;
	private ProductScheduleManagerFactory productScheduleManagerFactory;
	private ServiceConfigurationProvider serviceConfigurationProvider;
	private DataflowStageRegistrationFactory dataflowStageRegistrationFactory;
	private SettingsFactory settingsFactory;
	private FieldTransformerFactory fieldTransformerFactory;
	private GlobalSystemOptions globalSystemOptions;
	/**
	 * Filled by setPortDecorators. Each visitor is applied, in list order, to every stage context
	 * that configureStage builds, including each copy of a multi-instance stage.
	 */
	private List<StageContextVisitor> stageContextVisitors;
	private StageConverter microFlowStageConverter;
	/**
	 * Handed to every dataflow built here. The pool statistics methods at the end read it as a
	 * ThreadPoolExecutor.
	 */
	private ExecutorService executor;
	private DataflowErrorDispatcher errorDispatcher;
	/**
	 * Class-to-instance pairs registered on every stage context in createStageContext. They are
	 * registered before configureStage adds the stage-specific interfaces such as License and
	 * SystemOptions.
	 */
	private Map<Class<?>, Object> defaultInterfaces;
	/**
	 * Only its logs directory is read, once per dataflow built.
	 */
	private CommonConfiguration configuration;

	public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
		this.stageRuntimeManager = stageRuntimeManager;
	}

	public void setLicenseRuntimeManager(LicenseRuntimeManager licenseRuntimeManager) {
		this.licenseRuntimeManager = licenseRuntimeManager;
	}

	public void setChildDataflowProcessFactory(ChildDataflowProcessFactory childDataflowProcessFactory) {
		this.childDataflowProcessFactory = childDataflowProcessFactory;
	}

	public void setDataflowRuntimeManager(DataflowRuntimeManager dataflowRuntimeManager) {
		this.dataflowRuntimeManager = dataflowRuntimeManager;
	}

	public void setTypeRuntimeManager(TypeRuntimeManager runtimeManager) {
		this.typeRuntimeManager = runtimeManager;
	}

	public void setDefaultInterfaces(Map<Class<?>, Object> defaultInterfaces) {
		this.defaultInterfaces = defaultInterfaces;
	}

	public void setProductScheduleManagerFactory(ProductScheduleManagerFactory productScheduleManagerFactory) {
		this.productScheduleManagerFactory = productScheduleManagerFactory;
	}

	public void setServiceConfigurationProvider(ServiceConfigurationProvider provider) {
		this.serviceConfigurationProvider = provider;
	}

	public void setDataflowStageRegistrationFactory(
			DataflowStageRegistrationFactory dataflowStageRegistrationFactory) {
		this.dataflowStageRegistrationFactory = dataflowStageRegistrationFactory;
	}

	public void setSettingsFactory(SettingsFactory factory) {
		this.settingsFactory = factory;
	}

	public void setFieldTransformerFactory(FieldTransformerFactory fieldTransformerFactory) {
		this.fieldTransformerFactory = fieldTransformerFactory;
	}

	public void setGlobalSystemOptions(GlobalSystemOptions globalSystemOptions) {
		this.globalSystemOptions = globalSystemOptions;
	}

	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	/**
	 * The visitors are stored as stageContextVisitors, and configureStage applies them to whole
	 * stage contexts, not only to ports.
	 */
	public void setPortDecorators(List<StageContextVisitor> portDecorators) {
		this.stageContextVisitors = portDecorators;
	}

	public void setMicroFlowStageConverter(StageConverter converter) {
		this.microFlowStageConverter = converter;
	}

	public void setErrorDispatcher(DataflowErrorDispatcher errorDispatcher) {
		this.errorDispatcher = errorDispatcher;
	}

	public void setConfiguration(CommonConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public Dataflow createDataflow(DataflowVersionDefinition dataflowDefinition, List<Channel> inputChannels,
			List<Channel> outputChannels) throws ValidationException {
		// Uses an empty root namespace and no decorators. optionValues is null, so getOptions
		// hands null to every DataflowOption.translateOption call.
		return createDataflow(new Namespace(), dataflowDefinition, new ArrayList<>(0), inputChannels, outputChannels,
				null);
	}

	@Override
	public Dataflow createDataflow(Namespace namespace, DataflowVersionDefinition dataflowDefinition,
			List<DataflowDecorator> decorators, List<Channel> inputChannels, List<Channel> outputChannels,
			Map<String, String> optionValues) throws ValidationException {
		DataflowImpl dataflow = new DataflowImpl();
		dataflow.setErrorDispatcher(errorDispatcher);
		dataflow.setId(dataflowDefinition.getName());
		dataflow.setExecutorService(executor);
		dataflow.setLogsDir(configuration.getLogsDir());

		// Add channels to dataflow
		for (Channel inputChannel : inputChannels) {
			dataflow.addChannel(inputChannel.getId(), inputChannel);
		}
		for (Channel outputChannel : outputChannels) {
			dataflow.addChannel(outputChannel.getId(), outputChannel);
		}

		List<DataflowInputDefinition> inputs = dataflowDefinition.getInputs();
		// Inputs and channels are compared only by count here, not matched by id. A definition
		// with two inputs and one channel fails with "Number of input channels [1] does not match
		// number of inputs [2]".
		if (inputs.size() != inputChannels.size()) {
			ValidationException e = new ValidationException();
			e.addError("Number of input channels [" + inputChannels.size()
					+ "] does not match number of inputs [" + inputs.size() + "]");
			throw e;
		}

		List<DataflowOutputDefinition> outputs = dataflowDefinition.getOutputs();
		if (outputs.size() != outputChannels.size()) {
			ValidationException e = new ValidationException();
			e.addError("Number of output channels [" + outputChannels.size()
					+ "] does not match number of outputs [" + outputs.size() + "]");
			throw e;
		}

		// Global options are overlaid by the definition's properties. This one map is shared by
		// every stage and every nested subflow configured below, and by the field transformer
		// factory.
		Map<String, Serializable> systemOptions = getSystemOptions(dataflowDefinition);
		Set<DataflowOption> dfOptions = dataflowDefinition.getOptions();
		// Options and optionValues flow down separately: dfOptions are this definition's declared
		// options, and optionValues are the caller's concrete values that those options translate.
		List<TreeNode<DataflowNode>> dataflowNodes = configureStages(namespace, dataflow, decorators, systemOptions,
				dataflowDefinition.getStages(), dfOptions, optionValues);
		updateDataflowNodes(dataflow, dataflowNodes, dfOptions);

		return dataflow;
	}

	@Override
	public Dataflow createDataflow(String stageId, String stageName, String stageLabel, List<Channel> inputChannels,
			List<Channel> outputChannels, String settingsString, Map<String, String> options)
					throws ValidationException {
		// The registry is consulted before any dataflow object exists, so an unknown stage name
		// fails without building anything.
		StageRegistration registration = stageRuntimeManager.getRegisteredStage(stageName);
		if (registration == null) {
			ValidationException e = new ValidationException();
			e.addError("Stage " + stageName + " is not available on the system.  Cannot create dataflow.");
			throw e;
		}

		List<Port> inputPorts = registration.getMetadata().getStageInterface().getInputPorts();
		List<Port> outputPorts = registration.getMetadata().getStageInterface().getOutputPorts();
		// A port/channel count mismatch here is an IllegalArgumentException, not a
		// ValidationException. Ports and channels are then paired strictly by position.
		if (inputPorts.size() != inputChannels.size()) {
			throw new IllegalArgumentException("Number of input ports [" + inputPorts.size()
					+ "] doesn't match number of channels [" + inputChannels.size() + "]");
		}
		if (outputPorts.size() != outputChannels.size()) {
			throw new IllegalArgumentException("Number of output ports [" + outputPorts.size()
					+ "] doesn't match number of channels [" + outputChannels.size() + "]");
		}

		DataflowImpl dataflow = new DataflowImpl();
		dataflow.setErrorDispatcher(errorDispatcher);
		dataflow.setId(stageName);
		dataflow.setExecutorService(executor);
		dataflow.setLogsDir(configuration.getLogsDir());

		// Add channels to dataflow
		for (Channel inputChannel : inputChannels) {
			dataflow.addChannel(inputChannel.getId(), inputChannel);
		}
		for (Channel outputChannel : outputChannels) {
			dataflow.addChannel(outputChannel.getId(), outputChannel);
		}

		List<DataflowInputPortDefinition> inputPortDefs = new ArrayList<>();
		int x = 0;
		for (Port inputPort : inputPorts) {
			DataflowInputPortDefinition inputPortDef = new DataflowInputPortDefinition();
			inputPortDef.setPortName(inputPort.getName());
			// Input ports are numbered by position. With stageId "s1" and two ports, the ids are
			// "s1.input_port.0" and "s1.input_port.1", bound to inputChannels 0 and 1.
			inputPortDef.setPortId(stageId + ".input_port." + x);
			inputPortDef.setLabel(inputPort.getName());
			inputPortDef.setChannel(new DataflowChannelDefinition(inputChannels.get(x).getId()));
			inputPortDefs.add(inputPortDef);
			++x;
		}

		List<DataflowOutputPortDefinition> outputPortDefs = new ArrayList<>();
		x = 0;
		for (Port outputPort : outputPorts) {
			DataflowOutputPortDefinition outputPortDef = new DataflowOutputPortDefinition();
			outputPortDef.setPortName(outputPort.getName());
			// Output port ids carry no index, so all output ports of the stage share the id
			// stageId + ".output_port". The id only becomes the port's name in getOutputPortName
			// when the port name is blank.
			outputPortDef.setPortId(stageId + ".output_port");
			outputPortDef.setLabel(outputPort.getName());
			outputPortDef.setChannel(new DataflowChannelDefinition(outputChannels.get(x).getId()));
			outputPortDefs.add(outputPortDef);
			x++;
		}

		DataflowStageDefinition definition = new DataflowStageDefinition(stageId, stageName);
		definition.setDataflow(dataflow.getId());
		definition.setLabel(stageLabel);
		definition.setSettings(settingsString);
		// The caller's options become the stage's own options. The same map is also passed below
		// as optionValues.
		definition.setOptions(options);
		definition.setInputPorts(inputPortDefs);
		definition.setOutputPorts(outputPortDefs);

		DataflowVersionDefinition dataflowVersionDefinition = null;
		// Only when the registration wraps a dataflow definition do its properties reach
		// getSystemOptions. Otherwise null is passed, which yields just the global options.
		if (registration.getConfiguration() instanceof DataflowStageRegistrationConfiguration) {
			dataflowVersionDefinition = ((DataflowStageRegistrationConfiguration) registration
					.getConfiguration()).getDefinition();
		}

		// The option set is empty, so no dataflow-level translation happens in getOptions and the
		// root node gets no converters. Stage options come only from interface defaults, service
		// attributes and the options map.
		Set<DataflowOption> dfOptions = new HashSet<>();
		Map<String, Serializable> systemOptions = getSystemOptions(dataflowVersionDefinition);

		Set<DataflowStageDefinition> stages = new HashSet<>();
		stages.add(definition);
		List<TreeNode<DataflowNode>> dataflowNodes = configureStages(new Namespace(), dataflow, new ArrayList<>(0),
				systemOptions, stages, dfOptions, options);
		updateDataflowNodes(dataflow, dataflowNodes, dfOptions);

		return dataflow;
	}

	@Override
	public Dataflow createDataflow(String processId, DataflowVersionDefinition dataflowDefinition,
			List<DataflowDecorator> decorators, ProductEventRuntimePublisher dispatcher) throws ValidationException {
		// No caller-supplied channels are registered here. Every channel is therefore created as
		// an ActiveChannel the first time a port definition names it.
		DataflowImpl dataflow = new DataflowImpl();
		dataflow.setErrorDispatcher(errorDispatcher);
		dataflow.setId(dataflowDefinition.getName());
		dataflow.setExecutorService(executor);
		dataflow.setLogsDir(configuration.getLogsDir());

		Map<String, Serializable> systemOptions = getSystemOptions(dataflowDefinition);
		Set<DataflowOption> dfOptions = dataflowDefinition.getOptions();
		// optionValues is null, so every DataflowOption translates without caller values.
		List<TreeNode<DataflowNode>> dataflowNodes = configureStages(new Namespace(), dataflow, decorators,
				systemOptions, dataflowDefinition.getStages(), dfOptions, null);
		updateDataflowNodes(dataflow, dataflowNodes, dfOptions);

		return dataflow;
	}

	private void updateDataflowNodes(DataflowImpl dataflow, List<TreeNode<DataflowNode>> dataflowNodes,
			Set<DataflowOption> dfOptions) {
		// Create root node for dataflow
		SubflowDataflowNode subflowNode = new SubflowDataflowNode("root", "root", "root");
		BranchNode<DataflowNode> rootNode = new BranchNode<>("root", subflowNode);
		// The children are the nodes returned by configureStages, one per top-level stage that
		// configured without error.
		rootNode.setChildren(dataflowNodes);

		// Find option converters for stage ids and stage names
		updateBranchNodeConverters(rootNode, dfOptions);

		// set root node for dataflow
		dataflow.setRootNode(rootNode);
	}

	/**
	 * Every stage is attempted before any error is reported. Missing registrations and per-stage
	 * ValidationExceptions are merged into one ValidationResults, so a definition with three
	 * unknown stages yields three errors in a single ValidationException. On success, one tree
	 * node per stage is returned, in the stage set's iteration order.
	 */
	private List<TreeNode<DataflowNode>> configureStages(Namespace namespace, DataflowImpl dataflow,
			List<DataflowDecorator> decorators, Map<String, Serializable> systemOptions,
			Set<DataflowStageDefinition> stages, Set<DataflowOption> dfOptions, Map<String, String> optionValues)
					throws ValidationException {
		ValidationResults results = new ValidationResults();
		List<TreeNode<DataflowNode>> nodes = new ArrayList<>();
		for (DataflowStageDefinition stage : stages) {
			StageRegistration registration = getStageRegistration(stage);
			// An unknown stage is recorded against its label, and the loop moves on so later
			// stages still get validated.
			if (registration == null) {
				results.addError(ValidationErrorType.Stage, stage.getLabel(), "Stage " + stage.getStageName()
						+ " is not available on the system.  Cannot create dataflow.");
				continue;
			}

			try {
				// Options are resolved against the original stage and registration. They stay in
				// use even if the converter below swaps in a different stage definition.
				Map<String, String> stageOptions = getOptions(stage, registration, dfOptions, optionValues);
				// The micro-flow converter may replace the stage definition. When it does, the
				// registration is looked up again under the new stage name, and the new
				// definition's id, label and ports are used from then on.
				DataflowStageDefinition convertedStageDef = microFlowStageConverter.convert(registration, stage,
						stageOptions);
				if (convertedStageDef != null) {
					stage = convertedStageDef;
					registration = stageRuntimeManager.getRegisteredStage(stage.getStageName());
				}

				// check for subflow metadata
				if (registration.getConfiguration() instanceof DataflowStageRegistrationConfiguration) {
					nodes.add(configureSubflow(namespace, dataflow, systemOptions, stage, registration.getMetadata(),
							(DataflowStageRegistrationConfiguration) registration.getConfiguration(),
							stageOptions));
					continue;
				}
				// check for multiple instances
				List<StageRunner> stageRunners = new ArrayList<>();
				// A converted stage always runs once. Otherwise a numInstances of 0 or less means
				// one copy. For example, numInstances 4 gives four runners and -1 gives one.
				int copies = (convertedStageDef != null || stage.getNumInstances() <= 0)?1:stage.getNumInstances();
				// All runners of a multi-instance stage share one concurrent map. A single
				// instance gets null instead.
				Map multiInstanceContext = (copies==1)?null:new ConcurrentHashMap();

				for (int y = 0; y < copies; ++y) {
					// Each copy gets its own ports from configureStage, created on the shared
					// channels. Four copies therefore add four input ports and four output ports
					// to the same channels.
					StageRunner runner = configureStage(namespace, dataflow, decorators, systemOptions, stage,
							registration);
					// Static options are set only after configureStage returns. The stage context
					// visitors have already run by then and do not see these options.
					runner.getContext().setStaticOptions(stageOptions);
					runner.getContext().setMultiInstanceContext(multiInstanceContext);
					stageRunners.add(runner);
				}
				StageDataflowNode stageDFNode = new StageDataflowNode(stage.getStageId(), stage.getStageName(),
						stage.getLabel(), stageRunners);
				nodes.add(new LeafNode(stageDFNode.getId(), stageDFNode));
			} catch (ValidationException e) {
				// Errors from a failing stage are merged instead of rethrown, so one bad stage
				// does not hide errors in the others.
				results.mergeResults(e.getResults());
			}
		}
		if (!results.isSuccess()) {
			throw new ValidationException(results);
		}
		return nodes;
	}

	private StageRegistration getStageRegistration(DataflowStageDefinition stage) {
		StageRegistration stageRegistration = stageRuntimeManager.getRegisteredStage(stage.getStageName());
		// For a stage named embeddedflow, the registry lookup only confirms that the stage is
		// installed. The registration actually used is built by the factory from the stage's child
		// dataflow definition.
		if (stageRegistration != null && stage.getStageName().equals("embeddedflow")) {
			stageRegistration = dataflowStageRegistrationFactory
					.createStageRegistration(
							stage.getChildDataflowVersionDefinition());
		}
		return stageRegistration;
	}

	private StageRunner configureStage(Namespace namespace, DataflowImpl dataflow,
			List<DataflowDecorator> decorators, Map<String, Serializable> systemOptions,
			DataflowStageDefinition definition, StageRegistration registration) throws ValidationException {
		List<ServerInputPort> inputPorts;
		List<ServerOutputPort> outputPorts;
		try {
			// With createPorts true, ports are created on the channels and returned. A
			// FieldTransformerException from building a channel's transformers becomes a
			// ValidationException carrying its toString text.
			inputPorts = createInputPorts(namespace, dataflow, systemOptions, definition.getInputPorts(), true);
			outputPorts = createOutputPorts(namespace, dataflow, systemOptions, definition.getOutputPorts(),
					registration.getMetadata().getStageInterface().getOutputPorts(), true);
		} catch (FieldTransformerException e) {
			ValidationException exception = new ValidationException();
			exception.addError(e.toString());
			throw exception;
		}

		// The context is built with the ports already attached, so everything registered below can
		// reach them.
		ServerStageContext context = createStageContext(namespace, dataflow, registration, definition,
				inputPorts, outputPorts);
		// The label is stored in the context's value map under the key StageLabel.
		context.set("StageLabel", definition.getLabel());

		// load and inject settings
		context.setSettings(getSettings(definition, registration));
		// A License interface is registered only for stages whose metadata names a license module.
		if (registration.getMetadata().getLicenseModule() != null) {
			License license = new LicenseInterfaceImpl(licenseRuntimeManager,
					registration.getMetadata().getLicenseModule(), registration.getMetadata().getName());
			context.registerInterface(License.class, license);
		}

		// Each stage gets its own SystemOptionsImpl, but all wrap the same shared system options
		// map.
		context.registerInterface(SystemOptions.class, new SystemOptionsImpl(systemOptions));

		// The schedule manager is looked up by the stage's metadata name. A null result simply
		// leaves the interface unregistered.
		ProductScheduleManager productScheduleManager = productScheduleManagerFactory
				.get(registration.getMetadata().getName());
		if (productScheduleManager != null) {
			context.registerInterface(ProductScheduleManager.class, productScheduleManager);
		}

		// check for nested dataflow
		DataflowVersionDefinition childDataflowVersionDefinition = definition.getChildDataflowVersionDefinition();
		if (childDataflowVersionDefinition != null) {
			// Register an argument of type NestedDataflowFactory that is a nested
			// dataflow invocator that allows a given stage to invoke a given child
			// dataflow chosen at runtime
			if ("nesteddataflowiterator".equals(definition.getStageName())) {
				NestedDataflowFactory nestedDataflowFactory = new NestedDataflowFactoryImpl(dataflow,
						namespace.append(definition.getLabel()), childDataflowVersionDefinition, decorators,
						dataflowRuntimeManager);
				context.registerInterface(NestedDataflowFactory.class, nestedDataflowFactory);
			} else {
				ChildDataflow childDataflowProcess = childDataflowProcessFactory.create(dataflow,
						childDataflowVersionDefinition);
				context.registerInterface(ChildDataflow.class, childDataflowProcess);
			}
		}

		// Visitors run after all interfaces are registered. A ValidationException passes through
		// unchanged, and any other exception becomes a ValidationException with its toString text.
		// The first failure stops the remaining visitors.
		for (StageContextVisitor stageContextVisitor : stageContextVisitors) {
			try {
				stageContextVisitor.visit(context);
			} catch (ValidationException e) {
				throw e;
			} catch (Exception e) {
				ValidationException except = new ValidationException();
				except.addError(e.toString());
				throw except;
			}
		}
		// The configuration is cast to StageProvider. Stages reach this point only when their
		// configuration is not a DataflowStageRegistrationConfiguration, and any other
		// non-StageProvider type would fail the cast.
		return new StageRunner(definition.getStageId(), registration.getMetadata().getName(),
				((StageProvider) registration.getConfiguration()).getStage(), context, definition.getTablespaceId());
	}

	private Settings getSettings(DataflowStageDefinition definition, StageRegistration registration)
			throws ValidationException {
		// The stage-level ValidationException is translated into the server's type. Each error is
		// tagged with the stage label and the dataflow label under ValidationErrorType.Stage.
		try {
			return settingsFactory.getSettings(definition.getSettings(), registration);
		} catch (com.g1.dcg.stage.ValidationException e) {
			ValidationResults results = new ValidationResults();
			results.mergeResults(ValidationErrorType.Stage, definition.getLabel(),
					definition.getDataflowLabel(), Arrays.asList(e.getResults().getErrors()));
			throw new ValidationException(results);
		}
	}

	/**
	 * Builds a branch node for a stage backed by a dataflow definition. It records the outer
	 * channel ids on the node and makes sure those channels exist in the outer namespace without
	 * creating ports. It then chains the outer channels to the subflow's inner ones and recurses
	 * into configureStages under the extended namespace.
	 */
	private TreeNode<DataflowNode> configureSubflow(Namespace namespace, DataflowImpl dataflow,
			Map<String, Serializable> systemOptions, DataflowStageDefinition definition,
			StageMetadata metadata, DataflowStageRegistrationConfiguration config,
			Map<String, String> optionValues) throws ValidationException {
		// add to the tree
		SubflowDataflowNode subflowNode = new SubflowDataflowNode(definition.getStageId(),
				definition.getStageName(), definition.getLabel());
		logger.debug("subflow: {}", definition.getStageName());
		// Ports without a channel are skipped, so the node lists only channel ids that actually
		// connect to something.
		definition.getInputPorts().forEach(inputPort -> {
			if (inputPort.getChannel() != null) {
				logger.debug("Adding input channel: {}", inputPort.getChannel().getChannelId());
				subflowNode.addInputChannelId(inputPort.getChannel().getChannelId());
			}
		});
		definition.getOutputPorts().forEach(outputPort -> {
			if (outputPort.getChannel() != null) {
				logger.debug("Adding output channel: {}", outputPort.getChannel().getChannelId());
				subflowNode.addOutputChannelId(outputPort.getChannel().getChannelId());
			}

		});
		BranchNode<DataflowNode> treeNode = new BranchNode<>(subflowNode.getId(), subflowNode);

		// wire up subflow channels
		try {
			// With createPorts false, only the channels are ensured and their field transformers
			// attached. No ports are needed because no StageRunner is built for the subflow stage
			// itself, and the returned lists are ignored.
			createInputPorts(namespace, dataflow, systemOptions, definition.getInputPorts(), false);
			createOutputPorts(namespace, dataflow, systemOptions, definition.getOutputPorts(),
					metadata.getStageInterface().getOutputPorts(), false);
		} catch (FieldTransformerException e) {
			ValidationException exception = new ValidationException();
			// The translated error carries the exception message, whereas configureStage uses its
			// toString text.
			exception.addError(e.getMessage());
			throw exception;

		}

		// build subflow
		DataflowVersionDefinition subflow = config.getDefinition();
		// Inner channel ids are prefixed with this extended namespace, so two subflow stages with
		// different labels reusing one definition get separate channels.
		Namespace newNamespace = namespace.append(definition.getLabel());
		// Both mappings run before the inner stages are configured. A mismatched port name
		// therefore fails here before any inner stage is built.
		mapInputs(namespace, newNamespace, dataflow, definition, subflow.getInputs());
		mapOutputs(namespace, newNamespace, dataflow, definition, subflow.getOutputs());

		// traverse subflow graph
		Set<DataflowOption> subflowOptions = subflow.getOptions();
		// Inner stages get no decorators but inherit the same system options and this stage's
		// options as optionValues. A subflow nested inside repeats this with a further extended
		// namespace.
		List<TreeNode<DataflowNode>> dataflowNodes = configureStages(newNamespace, dataflow, new ArrayList<>(0),
				systemOptions, subflow.getStages(), subflowOptions, optionValues);

		// add nodes to tree
		treeNode.setChildren(dataflowNodes);

		// Find option converters for stage ids and stage names
		updateBranchNodeConverters(treeNode, subflowOptions);

		return treeNode;
	}

	private ServerStageContext createStageContext(Namespace namespace, DataflowImpl dataflow,
			StageRegistration registration, DataflowStageDefinition definition,
			List<ServerInputPort> contextInputPorts, List<ServerOutputPort> contextOutputPorts)
					throws ValidationException {
		assert definition != null;
		try {
			// The type manager's loaders are copied and composed with the stage's own loader, so
			// the stage can resolve both its own classes and registered types. A
			// TypeRuntimeException becomes an Exception-type validation error keyed by the
			// exception's class name.
			List<ClassLoader> classLoaders = new ArrayList<>(typeRuntimeManager.getClassLoaders());
			ClassLoader stageClassLoader = new CompositeClassLoader(registration.getConfiguration().getClassLoader(), classLoaders);
			ServerStageContext context = new StageContextImpl(definition.getStageId(), registration,
					contextInputPorts, contextOutputPorts, new HashMap<>(), stageClassLoader, dataflow);
			context.setNamespace(namespace);

			// A service stage gets a log name built from its metadata name. For example, a service
			// named Foo gets "com.g1.dcg.component.Foo".
			if (registration.getMetadata().isService()) {
				String logName = "com.g1.dcg.component." + registration.getMetadata().getName();
				context.set("g1server.logName", logName);
			}
			// Default interfaces go in before configureStage registers License, SystemOptions,
			// ProductScheduleManager and the child dataflow interfaces.
			defaultInterfaces.forEach(context::registerInterface);
			return context;
		} catch (TypeRuntimeException e) {
			ValidationResults results = new ValidationResults();
			results.addError(ValidationErrorType.Exception, e.getClass().getName(), e.getMessage());
			throw new ValidationException(results);
		}
	}

	/**
	 * For each dataflow option and each direct child of the node, the option is asked which
	 * targets match the child's id and, for stage leaves, its stage name. Each match yields one
	 * OptionConverter from the option's name to that target's translated name, bound to the
	 * child's id. Subflow children match by id only, because their stage name stays null. Two
	 * options each matching one stage give the node two converters.
	 */
	private void updateBranchNodeConverters(BranchNode<DataflowNode> node,
			Set<DataflowOption> dfOptions) {
		SubflowDataflowNode subflowNode = (SubflowDataflowNode) node.getData();
		List<OptionConverter> converters = new ArrayList<>();
		for (DataflowOption dfOption : dfOptions) {
			for (TreeNode<DataflowNode> childNode : node.getChildren()) {
				DataflowNode dfNode = childNode.getData();
				String childStageId = dfNode.getId();
				String childStageName = null;
				if (dfNode instanceof StageDataflowNode) {
					childStageName = ((StageDataflowNode) dfNode).getStageName();
				}
				Collection<OptionTarget> targets = dfOption.getMatchingTarget(childStageId, childStageName);
				// A null result means the option does not apply to this child.
				if (targets != null) {
					String sourceName = dfOption.getOption().getName();
					for (OptionTarget target : targets) {
						String destName = target.translateOptionName(sourceName);
						OptionConverter converter = new OptionConverter(sourceName, destName);
						converter.addStageId(childNode.getData().getId());
						converters.add(converter);
					}
				}
			}
		}
		subflowNode.setOptionConverters(converters);
	}

	/**
	 * Each outer input port is matched to the subflow input whose label equals the port name, and
	 * the first match wins. The inner channel id is qualified with newNamespace and the outer one
	 * with namespace before the two are chained. All unmatched ports are collected first, then
	 * reported in one ValidationException.
	 */
	private void mapInputs(Namespace namespace, Namespace newNamespace, DataflowImpl dataflow,
			DataflowStageDefinition definition, List<DataflowInputDefinition> inputs) throws ValidationException {
		ValidationResults results = new ValidationResults();
		for (DataflowInputPortDefinition port : definition.getInputPorts()) {
			DataflowInputDefinition matchingInput = null;
			for (int y = 0; y < inputs.size() && matchingInput == null; ++y) {
				if (port.getPortName().equals(inputs.get(y).getLabel())) {
					matchingInput = inputs.get(y);
				}
			}
			if (matchingInput == null) {
				results.addError(ValidationErrorType.Stage, port.getPortName(),
						"Cannot find input named " + port.getPortName());
				continue;
			}
			// An input definition feeds the subflow through its output port, so that port's
			// channel is the inner side of the link.
			DataflowChannelDefinition dataflowChannelDefinition = matchingInput.getOutputPort().getChannel();
			// Qualified ids are formed by concatenating the namespace's string form with the raw
			// channel id. This matches how createInputPorts and createOutputPorts name channels.
			String channelId = newNamespace + dataflowChannelDefinition.getChannelId();
			dataflow.chainChannels(channelId, namespace + port.getChannel().getChannelId());
		}

		if (!results.isSuccess()) {
			throw new ValidationException(results);
		}
	}

	/**
	 * Mirrors mapInputs for the subflow's outputs, matching each outer output port to an output
	 * definition by label.
	 */
	private void mapOutputs(Namespace namespace, Namespace newNamespace, DataflowImpl dataflow,
			DataflowStageDefinition definition, List<DataflowOutputDefinition> outputs) throws ValidationException {
		ValidationResults results = new ValidationResults();
		for (DataflowOutputPortDefinition port : definition.getOutputPorts()) {
			DataflowOutputDefinition matchingOutput = null;
			for (int y = 0; y < outputs.size() && matchingOutput == null; ++y) {
				if (port.getPortName().equals(outputs.get(y).getLabel())) {
					matchingOutput = outputs.get(y);
				}
			}
			if (matchingOutput == null) {
				results.addError(ValidationErrorType.Stage, port.getPortName(),
						"Cannot find output named " + port.getPortName());
				continue;
			}
			// An output definition receives data through its input port, so that port's channel is
			// the inner side of the link.
			DataflowChannelDefinition dataflowChannelDefinition = matchingOutput.getInputPort().getChannel();
			String channelId = newNamespace + dataflowChannelDefinition.getChannelId();
			dataflow.chainChannels(channelId, namespace + port.getChannel().getChannelId());
		}

		if (!results.isSuccess()) {
			throw new ValidationException(results);
		}
	}

	/**
	 * Each port's namespaced channel is resolved, and an ActiveChannel is created and registered
	 * on first use. The first stage to name a channel id creates it and later ones reuse it. A
	 * null port list yields an empty list. Each input port definition must carry a channel,
	 * because its id is read without a null check.
	 */
	private List<ServerInputPort> createInputPorts(Namespace namespace, DataflowImpl dataflow,
			Map<String, Serializable> systemOptions,
			List<DataflowInputPortDefinition> portDefs, boolean createPorts) throws FieldTransformerException {
		List<ServerInputPort> ports = new ArrayList<>();
		if (portDefs != null) {
			for (DataflowInputPortDefinition portDef : portDefs) {
				// need to add empty channels that will be activated later
				// during dataflow execution
				String channelId = namespace + portDef.getChannel().getChannelId();
				Channel channel = dataflow.getChannel(channelId);
				if (channel == null) {
					channel = new ActiveChannel(channelId);
					dataflow.addChannel(channelId, channel);
				}
				// Input-side transformers are appended while output-side ones are prepended.
				// Within a channel's list, the writer's transformers therefore sit ahead of the
				// reader's, whichever stage is configured first.
				channel.appendFieldTransformerList(
						createFieldTransformerList(portDef.getChannel(), systemOptions));

				// Port creation is the only step that differs between stages and subflows;
				// channels and transformers are set up either way.
				if (createPorts) {
					ServerInputPort inputPort = channel.newInputPort();
					// The port is identified by its trimmed name, or by the definition's port id
					// when the name is blank.
					inputPort.setPortId(getInputPortName(portDef));
					ports.add(inputPort);
				}
			}
		}
		return ports;
	}

	private List<ServerOutputPort> createOutputPorts(Namespace namespace, DataflowImpl dataflow,
			Map<String, Serializable> systemOptions,
			List<DataflowOutputPortDefinition> portDefs, List<Port> portSpecs, boolean createPorts) throws FieldTransformerException {
		List<ServerOutputPort> ports = new ArrayList<>();
		if (portDefs != null) {
			// Declared port specs are indexed by name so each output port can pick up its schema.
			Map<String, Port> portSpecMap = createPortSpecMap(portSpecs);

			for (DataflowOutputPortDefinition portDef : portDefs) {
				String portName = getOutputPortName(portDef);
				DataflowChannelDefinition portDefChannel = portDef.getChannel();
				// Unlike input ports, an output port may leave its channel unset.
				if (portDefChannel != null) {
					// need to add empty channels that will be activated later
					// during dataflow execution
					String channelId = namespace + portDefChannel.getChannelId();
					Channel channel = dataflow.getChannel(channelId);

					if (channel == null) {
						channel = new ActiveChannel(channelId);
						dataflow.addChannel(channelId, channel);
					}
					channel.prependFieldTransformerList(
							createFieldTransformerList(portDef.getChannel(), systemOptions));

					if (createPorts) {
						ServerOutputPort outputPort = channel.newOutputPort();
						outputPort.setPortId(portName);

						// Schema lookup uses the resolved port name. When a blank name falls back
						// to the port id, no spec is likely to match and no schema is set here.
						Port port = portSpecMap.get(portName);
						if (port != null) {
							outputPort.setSchema(port.getSchema());
						}
						ports.add(outputPort);
					}
				} else {
					// create port but create null output port as Port doesn't
					// save output to a channel.
					ServerOutputPort outputPort = new NullServerOutputPort(portName);
					// This port is added even when createPorts is false. For subflows the returned
					// list is ignored anyway.
					ports.add(outputPort);
				}
			}
		}
		return ports;
	}

	private ChannelFieldTransformer createFieldTransformerList(DataflowChannelDefinition dataflowChannelDefinition,
			Map<String, Serializable> systemOptions)
			throws FieldTransformerException {
		// Builds one ChannelFieldTransformer per port definition, tagged with the channel id.
		// Transformers are created in definition order, with the shared system options given to
		// the factory. A single factory failure aborts the whole port list.
		ChannelFieldTransformer channelFieldTransformer = new ChannelFieldTransformer(dataflowChannelDefinition.getChannelId());
		for (FieldTransformerDefinition transformerDefinition : dataflowChannelDefinition.getFieldTransformers()) {
			FieldTransformer transformer = fieldTransformerFactory.createFieldTransformer(
					transformerDefinition, systemOptions);
			channelFieldTransformer.addTransformer(transformer);
		}
		return channelFieldTransformer;
	}

	private Map<String, Port> createPortSpecMap(List<Port> portSpecs) {
		Map<String, Port> specMap = new HashMap<>();
		if (portSpecs != null) {
			for (Port port : portSpecs) {
				// Duplicate spec names keep the last one in the list.
				specMap.put(port.getName(), port);
			}
		}
		return specMap;
	}

	private String getInputPortName(DataflowInputPortDefinition portDef) {
		// Blank or whitespace-only names fall back to the port id. For example, a name of "  "
		// with id "s1.input_port.0" yields the id, while " In " yields "In".
		String portName = (portDef.getPortName() != null) ? portDef.getPortName().trim() : null;
		return (portName != null && portName.length() > 0) ? portName : portDef.getPortId();
	}

	private String getOutputPortName(DataflowOutputPortDefinition portDef) {
		// Same trimming and fallback rule as for input ports.
		String portName = (portDef.getPortName() != null) ? portDef.getPortName().trim() : null;
		return (portName != null && portName.length() > 0) ? portName : portDef.getPortId();
	}

	/**
	 * Options are built in rising precedence: stage-interface defaults, then service configuration
	 * attributes, then the stage definition's own options, then values translated from each
	 * dataflow option. A default of 10, set to 20 in the stage definition and to 30 by a dataflow
	 * option, ends as 30. When two dataflow options translate to the same key, the set's iteration
	 * order decides which wins.
	 */
	private Map<String, String> getOptions(DataflowStageDefinition definition,
			StageRegistration registration, Set<DataflowOption> dfOptions, Map<String, String> optionValues) {
		Map<String, String> optionMap = getDefaultOptionValues(registration.getMetadata().getStageInterface());
		ServiceConfiguration serviceConfig = getServiceConfiguration(registration);
		if (serviceConfig != null) {
			optionMap.putAll(serviceConfig.getAttributes());
		}
		optionMap.putAll(definition.getOptions());
		if (dfOptions != null) {
			for (DataflowOption dfOption : dfOptions) {
				optionMap.putAll(dfOption.translateOption(optionValues, definition.getStageId(),
						definition.getStageName()));
			}
		}

		return optionMap;
	}

	private Map<String, String> getDefaultOptionValues(StageInterface stageInterface) {
		Map<String, String> defaultValues = new HashMap<>();
		if (stageInterface != null && stageInterface.getOptions() != null) {
			for (Option option : stageInterface.getOptions()) {
				// Options without a default are still entered with whatever getDefaultValue
				// returns, so every declared option name has a key.
				defaultValues.put(option.getName(), option.getDefaultValue());
			}
		}
		return defaultValues;
	}

	@SystemMethod
	private Map<String, Serializable> getSystemOptions(DataflowVersionDefinition dataflowVersionDefinition) {
		// Global options are copied first, and definition properties then overwrite keys with the
		// same name. A null definition gives only the global options. Each call builds a fresh
		// map.
		Map<String, Serializable> systemOptions = new HashMap<>();
		systemOptions.putAll(globalSystemOptions.getSystemOptions());
		if (dataflowVersionDefinition != null) {
			Map<String, String> properties = dataflowVersionDefinition.getProperties();
			for (String key : properties.keySet()) {
				systemOptions.put(key, properties.get(key));
			}
		}
		return systemOptions;
	}

	@SystemMethod
	private ServiceConfiguration getServiceConfiguration(StageRegistration registration) {
		ServiceConfiguration serviceConfig = null;
		// Service attributes are looked up only for stages whose metadata marks them as services.
		if (registration != null && registration.getMetadata().isService()) {
			serviceConfig = serviceConfigurationProvider.getService(registration.getMetadata().getName());
		}
		return serviceConfig;
	}

	@Override
	public int getActiveCount() {
		// Each statistic reads the executor as a ThreadPoolExecutor and reports 0 when none is
		// set. Any other ExecutorService implementation would fail the cast with a
		// ClassCastException.
		return (executor == null) ? 0 : ((ThreadPoolExecutor) executor).getActiveCount();
	}

	@Override
	public int getCorePoolSize() {
		return (executor == null) ? 0 : ((ThreadPoolExecutor) executor).getCorePoolSize();
	}

	@Override
	public long getKeepAliveTime() {
		// Keep-alive is reported in milliseconds.
		return (executor == null) ? 0 : ((ThreadPoolExecutor) executor).getKeepAliveTime(TimeUnit.MILLISECONDS);
	}

	@Override
	public int getLargestPoolSize() {
		// Peak number of threads the pool has held at once, not the current count.
		return (executor == null) ? 0 : ((ThreadPoolExecutor) executor).getLargestPoolSize();
	}

	@Override
	public int getMaximumPoolSize() {
		return (executor == null) ? 0 : ((ThreadPoolExecutor) executor).getMaximumPoolSize();
	}

	@Override
	public int getPoolSize() {
		return (executor == null) ? 0 : ((ThreadPoolExecutor) executor).getPoolSize();
	}

	@Override
	public long getCompletedTaskCount() {
		// Running counts from a live pool, so consecutive reads may differ.
		return (executor == null) ? 0 : ((ThreadPoolExecutor) executor).getCompletedTaskCount();
	}

	@Override
	public long getTaskCount() {
		return (executor == null) ? 0 : ((ThreadPoolExecutor) executor).getTaskCount();
	}

}
