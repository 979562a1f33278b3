/*
 * Registers a dataflow definition as a stage, with the server handling inherited from the abstract
 * registration.
 */
package com.pb.spectrum.platform.server.config.api.stage;

import com.g1.dcg.stage.Stage;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.core.stage.StageProvider;

public class DataflowStageRegistrationConfiguration extends AbstractStageRegistrationConfiguration
	implements StageProvider
{
	private final DataflowVersionDefinition definition;

	public DataflowStageRegistrationConfiguration(DataflowVersionDefinition definition)
	{
		this.definition = definition;
	}

	public DataflowVersionDefinition getDefinition()
	{
		return definition;
	}

	@Override
	public Stage getStage()
	{
		return null;
	}

	@Override
	public ClassLoader getClassLoader()
	{
		// Returns the loader of the definition's own class, so classes resolve where the
		// definition type was loaded; a null definition fails here with a NullPointerException.
		return definition.getClass().getClassLoader();
	}
}
