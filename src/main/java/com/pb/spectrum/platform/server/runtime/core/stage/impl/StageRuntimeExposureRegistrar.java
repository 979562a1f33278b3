/*
 * Exposes subflow and service dataflows as stages. For an accepted dataflow version definition,
 * register builds a StageRegistration through the factory and hands it to the StageRuntimeManager,
 * passing on the caller's updated flag. unregister removes the stage by the dataflow's name. Both
 * setters must be called before register or unregister, since each method uses those collaborators
 * without a null check.
 */
package com.pb.spectrum.platform.server.runtime.core.stage.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.exposure.DataflowRuntimeExposureRegistrar;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.stage.DataflowStageRegistrationFactory;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StageRuntimeExposureRegistrar implements DataflowRuntimeExposureRegistrar {
	
	private static final Log log = LogFactory.getLog(StageRuntimeExposureRegistrar.class);
	private StageRuntimeManager stageRuntimeManager;
	private DataflowStageRegistrationFactory dataflowStageRegistrationFactory;

	public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
		this.stageRuntimeManager = stageRuntimeManager;
	}

	public void setDataflowStageRegistrationFactory(DataflowStageRegistrationFactory dataflowStageRegistrationFactory) {
		this.dataflowStageRegistrationFactory = dataflowStageRegistrationFactory;
	}

	@Override
	public boolean accepts(DataflowVersionDefinition dataflowVersionDefinition) {
		// Dataflow types other than Subflow and Service are not accepted, so they are never
		// exposed as stages.
		return (dataflowVersionDefinition.getType() == DataflowType.Subflow || dataflowVersionDefinition.getType() == DataflowType.Service);
	}

	@Override
	public void register(DataflowVersionDefinition dataflowVersionDefinition, boolean updated) {
		// This call sits outside the try, so failures while building the registration reach the
		// caller instead of being logged.
		StageRegistration stageRegistration = dataflowStageRegistrationFactory.createStageRegistration(dataflowVersionDefinition);
		try {
			stageRuntimeManager.register(stageRegistration, updated);
		} catch (StageRuntimeException e) {
			log.error("Exception while registering dataflow stage", e);
		}
	}

	@Override
	public void unregister(DataflowVersionDefinition dataflowVersionDefinition) {
		// Looks the stage up by the dataflow's name alone, so no registration is built here.
		stageRuntimeManager.unregister(dataflowVersionDefinition.getName());
	}

}
