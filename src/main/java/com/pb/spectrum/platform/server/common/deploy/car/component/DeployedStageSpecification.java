package com.pb.spectrum.platform.server.common.deploy.car.component;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stage declared in a module's CAR-INF/components XML: either a class, created as the bean
 * "Stage.&lt;name&gt;", or a component stage, a bean of the module's Spring XML. Its dependencies map bean
 * properties to the names of the beans they refer to.
 */
public class DeployedStageSpecification extends StageSpecification
{
	private final String classname;
	private final String componentName;
	private final Map<String, String> dependencies;
	private final List<String> tablenames;

	public DeployedStageSpecification(StageMetadata metadata, String classname, String componentName,
			Map<String, String> dependencies, List<String> tablenames)
	{
		super(metadata);
		this.classname = classname;
		this.componentName = componentName;
		this.dependencies = dependencies != null ? new LinkedHashMap<>(dependencies) : Collections.emptyMap();
		this.tablenames = tablenames;
	}

	public String getClassname()
	{
		return classname;
	}

	public boolean isComponentStage()
	{
		return componentName != null;
	}

	public String getComponentName()
	{
		return componentName;
	}

	public Map<String, String> getDependencies()
	{
		return dependencies;
	}

	/**
	 * @return the reporting tables the stage writes to, or null when it writes to none
	 */
	public List<String> getTablenames()
	{
		return tablenames;
	}
}
