/*
 * Holds the runtime state of one stage inside a dataflow: its ordered input and output ports,
 * context values layered over the dataflow's values, static and runtime options, registered helper
 * interfaces, and a cancel flag. Each port set is kept twice, as an ordered list of port ids and
 * as an id-to-port map, so index lookups go through the list and id lookups go through the map.
 * The proxy methods wrap or unwrap a port in its own slot. initialize prepares interfaces, ports
 * and flags before a run, and cleanup afterwards puts the runtime options back to the static ones.
 * Errors go to the dataflow together with the stage label and the last record read.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.StageInterface;
import com.g1.dcg.stage.performance.PerformanceMonitor;
import com.pb.spectrum.platform.server.common.Namespace;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.AbortedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.InputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContextInterface;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.StageStatisticsMonitor;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StageContextImpl implements ServerStageContext
{
	/**
	 * Stage-local context values. get falls back to the dataflow's value for any key that is
	 * absent here.
	 */
	private Map<String,String> values = new HashMap<String,String>();

	/**
	 * Port ids in port order, so this list alone decides index-based lookups and port counts.
	 */
	private List<String>  inputPortList = new ArrayList<String>();
	/**
	 * Keyed by port id. If two ports share an id, both list positions resolve to whichever port
	 * was put last.
	 */
	private Map<String,ServerInputPort> inputPortMap = new HashMap<String,ServerInputPort>();
	private List<String> outputPortList = new ArrayList<String>();
	private Map<String,ServerOutputPort> outputPortMap = new HashMap<String,ServerOutputPort>();
	private Settings settings;
	private StageRegistration descriptor;
	private String stageId;
    private DataflowImpl dataflow;
    /**
     * Keyed by the exact Class object passed in. getInterface does no subtype matching, so callers
     * must look up with the same class they registered.
     */
    private Map<Class<?>,Object> interfaces = new HashMap<Class<?>,Object>();
    private Monitor    monitor;
	/**
	 * Prefixed to the stage label when an exception is reported.
	 */
	private Namespace  namespace = new Namespace();
	private ClassLoader stageClassLoader;
	private boolean cancelled;
    /**
     * Sent to the dataflow with any reported exception. initialize clears it.
     */
    private DataMap lastDataRead;
    /**
     * Options given at construction. cleanup copies them back into runtimeOptions, so changes made
     * by setRuntimeOption last only until then.
     */
    private Map<String,String> staticOptions = new HashMap<String,String>();
	private Map<String,String> runtimeOptions = new HashMap<String,String>();
	private Map multiInstanceContext;
	/**
	 * Assigned by initializeStatistics and also registered there as the PerformanceMonitor
	 * interface.
	 */
	private StageStatisticsMonitor statistics;

    public StageContextImpl(String stageId
    	,StageRegistration descriptor
    	,List<ServerInputPort> inputPorts
    	,List<ServerOutputPort> outputPorts
    	,Map<String,String> options
    	,ClassLoader stageClassLoader
    	,DataflowImpl dataflow)
    {
        this.stageId = stageId;
        this.descriptor = descriptor;
        // The setters build fresh port and option collections. The dataflow is stored last and is
        // not used during construction.
        setInputPorts(inputPorts);
        setOutputPorts(outputPorts);
        setStaticOptions(options);
        setStageClassLoader(stageClassLoader);
        this.dataflow = dataflow;
    }
    
    /**
     * A later call with the same class replaces the earlier implementation.
     */
    public <T> void registerInterface(Class<? extends T> interfaceClass,T impl)
    {
        if (interfaceClass == null)
        {
            throw new IllegalArgumentException("Interface Class cannot be null");
        }
        if (impl == null)
        {
            throw new IllegalArgumentException("Implementation class cannot be null");
        }
        interfaces.put(interfaceClass,impl);
    }

    /**
     * Does nothing when no implementation is registered yet for this class, so it can only swap an
     * existing entry.
     */
    public <T> void replaceInterface(Class<? extends T> interfaceClass,T impl)
    {
        if (interfaces.containsKey(interfaceClass))
        {
            registerInterface(interfaceClass,impl);
        }
    }

    /**
     * Unchecked cast. Returns null when nothing was registered under exactly this class.
     */
    @SuppressWarnings("unchecked")
    public <T> T getInterface(Class<? extends T> interfaceClass)
    {
        return (T)interfaces.get(interfaceClass);
    }

	public List<String> getInputPortFieldNames(int index)
	{
		String portId = getInputPortName(index);
		return getInputPortFieldNames(portId);
	}

	/**
	 * Field names come from the stage's registered metadata schema, not from the runtime port
	 * object. The result is an empty list when the metadata has no input port with this id. The
	 * assert is checked only when assertions are enabled.
	 */
	public List<String> getInputPortFieldNames(String id)
	{
		StageInterface stageInterface = descriptor.getMetadata().getStageInterface();
		assert stageInterface != null;
		List<String> fieldNames = new ArrayList<String>();
		Port port = stageInterface.getInputPort(id);
		if (port != null)
		{
			Schema schema = port.getSchema();
			for (Field field : schema.getFields())
			{
				fieldNames.add(field.getName());				
			}
		}
		return fieldNames;
	}

	public StageRegistration getDescriptor()
    {
        return descriptor;
    }

    /**
     * A null key is ignored. A null value removes the key. The previous stage-local value is
     * returned: set("a","1") then set("a",null) returns "1" and leaves "a" unset, so get("a")
     * falls back to the dataflow.
     */
    @Override
    public String set(String key, String value)
    {
    	String existingObj = null;
        if (key != null)
        {
            if (value != null)
                existingObj = values.put(key,value);
            else
                existingObj = values.remove(key);
        }
        return existingObj;
    }

    /**
     * Entries overwrite existing keys. Unlike set(key, value), a null value here is stored rather
     * than treated as a removal.
     */
    @Override
    public void set(Map contextValues)
    {
        if (contextValues != null)
            values.putAll(contextValues);
    }
    
    @Override
    public String get(String key)
    {
		String stageValue = values.get(key);
    	if (stageValue == null)
    		stageValue = dataflow.getContextValue(key);
    	return stageValue;
    }


    /**
     * Dataflow values are copied first and stage values second, so a stage value wins on a shared
     * key. The result is a new map, and changing it does not affect either source.
     */
    @Override
    public Map getAll()
    {
        Map<Object,Object> data = new HashMap<Object,Object>();
        data.putAll(dataflow.getContextValues());
        data.putAll(values);
        return data;
    }

    public int getNumberInputPorts()
    {
        return inputPortList.size();
    }

	/**
	 * Built from the map, so the order is hash order, not port order, and ports with duplicate ids
	 * appear once.
	 */
	public List<InputPort> getInputPorts()
	{
		return new ArrayList<InputPort>(inputPortMap.values());
	}

    /**
     * Returns null for a negative or too-large index instead of throwing.
     */
    public InputPort getInputPort(int i)
    {
        InputPort inputPort = null;
        if (inputPortList != null && i >= 0 && i < inputPortList.size())
        {
            String inputPortName = inputPortList.get(i);
			inputPort = getInputPort(inputPortName);
        }
        return inputPort;
    }

	public InputPort getInputPort(String id)
	{
		return inputPortMap.get(id);
	}

    /**
     * The port must be a ServerPort for the cast to succeed. The result is null when the index is
     * out of range.
     */
    public String getInputPortName(int index)
    {
        ServerPort port = (ServerPort) getInputPort(index);
        return port != null ? port.getPortId() : null;
    }

    /**
     * Replaces both collections entirely, so ports set earlier are dropped.
     */
    protected void setInputPorts(List<ServerInputPort> inputPorts)
    {
		inputPortList = new ArrayList<String>();
		inputPortMap = new HashMap<String,ServerInputPort>();
		if (inputPorts != null)
		{
			for (ServerInputPort inputPort : inputPorts)
			{
				inputPortList.add(inputPort.getPortId());
				inputPortMap.put(inputPort.getPortId(),inputPort);
			}
		}
	}

	/**
	 * The slot at pos now names the new port's id. A proxy reporting the same id as the port it
	 * wraps overwrites that map entry, which keeps id and index lookups in agreement.
	 */
	private void replaceInputPort(int pos,ServerInputPort inputPort)
	{
		inputPortList.set(pos,inputPort.getPortId());
		inputPortMap.put(inputPort.getPortId(),inputPort);
	}

    public int getNumberOutputPorts()
    {
        return outputPortList != null ? outputPortList.size() : 0;
    }

	public List<OutputPort> getOutputPorts()
	{
		return new ArrayList<OutputPort>(outputPortMap.values());
	}

    public OutputPort getOutputPort(int i)
    {
        OutputPort outputPort = null;
        if (outputPortList != null && i >= 0 && i < outputPortList.size())
        {
            String outputPortName = outputPortList.get(i);
			outputPort = getOutputPort(outputPortName);
        }
        return outputPort;
    }

	public OutputPort getOutputPort(String id)
	{
		return outputPortMap.get(id);
	}

	public String getOutputPortName(int index)
    {
        ServerOutputPort port = (ServerOutputPort) getOutputPort(index);
        return port != null ? port.getPortId() : null;
    }

	protected void setOutputPorts(List<ServerOutputPort> outputPorts)
    {
        outputPortList = new ArrayList<String>();
		outputPortMap = new HashMap<String,ServerOutputPort>();
        if (outputPorts != null)
        {
            for (ServerOutputPort outputPort : outputPorts)
            {
                outputPortList.add(outputPort.getPortId());
				outputPortMap.put(outputPort.getPortId(),outputPort);
            }
        }
    }

	private void replaceOutputPort(int pos,ServerOutputPort outputPort)
	{
		outputPortList.set(pos,outputPort.getPortId());
		outputPortMap.put(outputPort.getPortId(),outputPort);
	}

	/**
	 * A read-only view of the current runtimeOptions map. cleanup swaps in a new map, so views
	 * taken earlier keep showing the old options.
	 */
	public Map<String,String> getOptions()
	{
		return Collections.unmodifiableMap(runtimeOptions);
	}

	public void setRuntimeOption(String key,String value)
	{
		runtimeOptions.put(key,value);
	}

    /**
     * staticOptions is rebuilt, but runtimeOptions is only merged into, so runtime-only keys set
     * earlier remain until cleanup.
     */
    public void setStaticOptions(Map<String,String> options)
    {
        staticOptions = new HashMap<String,String>();
        if (options != null)
        {
            staticOptions.putAll(options);
            runtimeOptions.putAll(options);
        }
    }

	public void setCancelled(boolean value)
	{
		cancelled = value;
	}

    @Override
	public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Order: interfaces first, then input ports, then output ports. After that the cancel flag and
     * lastDataRead are reset, so the context can be reused for another run.
     */
    @Override
	public void initialize()
    {
        for (Object interfaceImpl : interfaces.values())
        {
            if (interfaceImpl instanceof ServerStageContextInterface)
            {
                ((ServerStageContextInterface)interfaceImpl).initialize();
            }
        }
		Collection<ServerInputPort> inputPorts = inputPortMap.values();
		for (ServerInputPort inputPort : inputPorts)
		{
			inputPort.initialize();
		}
		Collection<ServerOutputPort> outputPorts = outputPortMap.values();
		for (ServerOutputPort outputPort : outputPorts)
		{
			outputPort.initialize();
		}
        cancelled = false;
        lastDataRead = null;
	}

    @Override
	public void cleanup()
    {
		// Clean up Context interfaces
        for (Object interfaceImpl : interfaces.values())
        {
            if (interfaceImpl instanceof ServerStageContextInterface)
            {
                ((ServerStageContextInterface)interfaceImpl).cleanup();
            }
        }

		// Reset all options to value when stage started
        runtimeOptions = new HashMap<String,String>();
		if (staticOptions != null)
		    runtimeOptions.putAll(staticOptions);
	}
	
    /**
     * Closes ports by index. An AbortedException from one port is swallowed so that the remaining
     * ports still get closed.
     */
    @Override
	public void closeOutputs()
	{
		int numOutputPorts = getNumberOutputPorts();
		for (int x=0;x<numOutputPorts;x++)
		{
			try
			{
				ServerOutputPort port = (ServerOutputPort) getOutputPort(x);
				if (port != null)
					port.close();
			}
            catch (AbortedException ignored)
            {
            }
		}
	}

    public Settings getSettings()
    {
        return settings;
    }

    public void setSettings(Settings settings)
    {
        this.settings = settings;
    }

    public RunMode getRunMode()
    {
        return dataflow.getRunMode();
    }

    public boolean isResourceBundlesEnabled(){
    	// True only in BATCH run mode.
    	return getRunMode() == RunMode.BATCH;
    }

    public void setLastDataRead(DataMap data)
    {
        lastDataRead = data;
    }

    public void exceptionThrown(Throwable e)
    {
		// With a null namespace the prefix is empty. A missing StageLabel value is concatenated as
		// "null".
		String thrower = (namespace != null ? namespace : "") + get("StageLabel");
        dataflow.exceptionThrown(thrower,lastDataRead,e);
    }

    public Dataflow getDataflow()
    {
        return dataflow;
    }

	/**
	 * Each call creates a new monitor and replaces the earlier PerformanceMonitor registration.
	 */
	public void initializeStatistics()
	{
		statistics = null;
		statistics = new StageStatisticsConfigurer().configureStatistics(this); // Get implementation of StageStatisticsMonitor and configure it.
		registerInterface(PerformanceMonitor.class,statistics);
	}

	public StageStatisticsMonitor getStatistics()
	{
		return statistics;
	}

	/**
	 * An id not found in the port list is ignored.
	 */
	@SuppressWarnings("unchecked")
	public void addInputPortProxy(String id,InputPortProxy proxy)
	{
		int pos = inputPortList.indexOf(id);
		if (pos >= 0) addInputPortProxy(pos,proxy);
	}

    /**
     * If the slot already holds a proxy, the new proxy is handed to that proxy via setInputPort.
     * Otherwise the new proxy wraps the current port and takes its slot.
     */
    @SuppressWarnings("unchecked")
    public void addInputPortProxy(int pos,InputPortProxy proxy)
    {
        ServerInputPort inputPort = (ServerInputPort)getInputPort(pos);
        if (inputPort instanceof InputPortProxy)
        {
            ((InputPortProxy)inputPort).setInputPort(proxy);
        }
        else
        {
            proxy.setInputPort(inputPort);
			replaceInputPort(pos,proxy);
        }
    }

    public void removeInputPortProxy(String id,Class<? extends InputPortProxy> inputPortProxyClass)
    {
		int pos = inputPortList.indexOf(id);
		if (pos >= 0) removeInputPortProxy(pos,inputPortProxyClass);
    }

	/**
	 * Here the id parameter is a list position. Nothing happens when the slot holds no proxy. When
	 * the outer proxy's class is the given class or a superclass of it, the outer proxy is
	 * unwrapped and its proxied port goes back into the slot. Otherwise removal is passed down to
	 * the outer proxy.
	 */
	@SuppressWarnings("unchecked")
	public void removeInputPortProxy(int id,Class<? extends InputPortProxy> inputPortProxyClass)
    {
        ServerInputPort inputPort = (ServerInputPort)getInputPort(id);
        if (!(inputPort instanceof InputPortProxy)) return;
        InputPortProxy inputPortProxy = (InputPortProxy)inputPort;
        // If this class is assignable from the proxy class then this must be the port proxy
        if (inputPortProxy.getClass().isAssignableFrom(inputPortProxyClass))
        {
			replaceInputPort(id,(ServerInputPort)inputPortProxy.getProxiedPort());
        }
        else inputPortProxy.removePortProxy(inputPortProxyClass);
    }

	/**
	 * An unknown output port id is ignored, as with input ports.
	 */
	@SuppressWarnings("unchecked")
	public void addOutputPortProxy(String id,OutputPortProxy proxy)
	{
		int pos = outputPortList.indexOf(id);
		if (pos >= 0) addOutputPortProxy(pos,proxy);
	}

    /**
     * Mirrors addInputPortProxy for output ports: either chain the proxy into an existing proxy or
     * wrap the port and replace its slot.
     */
    @SuppressWarnings("unchecked")
    public void addOutputPortProxy(int pos,OutputPortProxy proxy)
    {
        ServerOutputPort outputPort = (ServerOutputPort)getOutputPort(pos);
        if (outputPort instanceof OutputPortProxy)
        {
            ((OutputPortProxy)outputPort).setOutputPort(proxy);
        }
        else
        {
            proxy.setOutputPort(outputPort);
			replaceOutputPort(pos,proxy);
        }
    }

	public void removeOutputPortProxy(String id,Class<? extends OutputPortProxy> outputPortProxyClass)
	{
		int pos = outputPortList.indexOf(id);
		if (pos >= 0) removeOutputPortProxy(pos,outputPortProxyClass);
	}
    
    /**
     * Mirrors removeInputPortProxy. The id parameter is a position, and only a matching outer
     * proxy is unwrapped in place.
     */
    @SuppressWarnings("unchecked")
    public void removeOutputPortProxy(int id,Class<? extends OutputPortProxy> outputPortProxyClass)
    {
        ServerOutputPort outputPort = (ServerOutputPort)getOutputPort(id);
        if (!(outputPort instanceof OutputPortProxy)) return;
        OutputPortProxy outputPortProxy = (OutputPortProxy)outputPort;
        // If this class is assignable from the proxy class then this must be the port proxy
        if (outputPortProxy.getClass().isAssignableFrom(outputPortProxyClass))
            replaceOutputPort(id,(ServerOutputPort)outputPortProxy.getProxiedPort());
        else outputPortProxy.removePortProxy(outputPortProxyClass);
    }

    public String getStageId()
    {
        return stageId;
    }

    /**
     * Starts only when a monitor is set and MonitorFactory reports monitoring enabled. stopMonitor
     * checks only that a monitor is set.
     */
    public void startMonitor()
	{
		if (monitor != null && MonitorFactory.isEnabled()) monitor.start();
	}

    public void stopMonitor()
	{
		if (monitor != null) monitor.stop();
	}

    public void setMonitor(Monitor monitor)
	{
		this.monitor = monitor;
	}

	public Namespace getNamespace()
	{
		return namespace;
	}

	public void setNamespace(Namespace namespace)
	{
		this.namespace = namespace;
	}

	public ClassLoader getStageClassLoader()
	{
		return stageClassLoader;
	}

	public void setStageClassLoader(ClassLoader stageClassLoader)
	{
		this.stageClassLoader = stageClassLoader;
	}

	/**
	 * Preview means the INSPECTION run mode. It is false when no dataflow is set.
	 */
	public boolean isPreview(){
		boolean preview = false;
		if(dataflow != null){
			preview = RunMode.INSPECTION.equals(dataflow.getRunMode());
		}
		return preview;
	}

	/**
	 * False when no dataflow is set.
	 */
	public boolean isRemote(){
		boolean remote = false;
		if(dataflow != null){
			remote = dataflow.isRemote();
		}
		return remote;
	}


	public void setMultiInstanceContext(Map multiInstanceContext)
	{
		this.multiInstanceContext = multiInstanceContext;
	}

	public Map getMultiInstanceContext()
	{
		return multiInstanceContext;
	}

}
