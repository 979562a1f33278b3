/*
 * Serves as the commons-pool object factory that builds one ready-to-run dataflow process per pool
 * slot for a single service. makeObject asks the runtime manager for a new process bound to one
 * fresh input list and one fresh output list, runs its post-build step, and wraps the process and
 * both lists in a PooledDataflowProcessImpl. On its first successful build it also walks the
 * process's stage contexts and caches their names, and later builds reuse that set. Set the
 * runtime manager and service name before the pool calls makeObject.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * The factory class for the pooled dataflow processes.
 * This functions of this class is responsible for providing object creation
 * for the {@link PooledDataflowProcess} objects held in the pool.  For the
 * most part, regular calls to the {@link RestartableDataflowProcessImpl}
 * impl class can be given as an instance to the pool.
 * @see RestartableDataflowProcessImpl
 */
public class PooledDataflowProcessFactory extends BasePoolableObjectFactory<PooledDataflowProcess> {

    private static final Log log = LogFactory.getLog(PooledDataflowProcessFactory.class);

    private DataflowRuntimeManager dataflowRuntimeManager;
    private String serviceName;
    /**
     * Names of the stages in the service's dataflow; stays null until the first makeObject
     * finishes its visit, and is read through getStageNames.
     */
    private Set<String> stageNames;

    public PooledDataflowProcessFactory() {}

    public void setDataflowRuntimeManager(DataflowRuntimeManager dfMgr) {
        this.dataflowRuntimeManager = dfMgr;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    Set<String> getStageNames() {
        return stageNames;
    }

    @Override
    public PooledDataflowProcess makeObject() {
        try {
            List<DataMap> inputData = new ArrayList<>();
            List<DataMap> outputData = new ArrayList<>();
            List<Iterable<DataMap>> inputLists = new ArrayList<>();
            inputLists.add(inputData);
            List<Collection<DataMap>> outputLists = new ArrayList<>();
            outputLists.add(outputData);

            // The same two lists become the process's only input and only output and are also
            // handed to the wrapper below, so the wrapper and the process share them.
            DataflowProcess dataflowProcess = dataflowRuntimeManager.createDataflowProcess(serviceName, inputLists, outputLists, null, Collections.<String,String>emptyMap());
            dataflowProcess.postBuild();
            if( log.isDebugEnabled() ) {                
                log.debug("** Created pooled dataflow for: " + serviceName);
            }
            
            // Only the first built process is visited, so the set reflects that build; later
            // processes of the same factory do not update it.
            if(stageNames == null) {
            	StageNameVisitor visitor = new StageNameVisitor();
            	dataflowProcess.accept(visitor);
            	stageNames = visitor.getStageNames();
            }
            return new PooledDataflowProcessImpl(dataflowProcess, inputData, outputData);
        }
        catch (Exception e) {
            // Any failure leaves makeObject as a DataflowRuntimeException, which must be unchecked
            // because this override declares no checked exceptions.
            throw new DataflowRuntimeException(e);
        }
    }


    private static class StageNameVisitor implements StageContextVisitor {
    	private Set<String> stageNames = new HashSet<>();
    	public void visit(ServerStageContext context) throws Exception {
    		stageNames.add(context.getDescriptor().getMetadata().getName());
    	}
    	Set<String> getStageNames() {
    		return stageNames;
    	}
    }
}
