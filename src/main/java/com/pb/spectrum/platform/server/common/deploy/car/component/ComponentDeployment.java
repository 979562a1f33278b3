/*
 * Holds, as a read-only list in document order, the stage specifications built from one components
 * XML.
 */
package com.pb.spectrum.platform.server.common.deploy.car.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stages one components XML of a module declares.
 */
public class ComponentDeployment
{
	private final List<DeployedStageSpecification> stageSpecifications;

	public ComponentDeployment(List<DeployedStageSpecification> stageSpecifications)
	{
		// Copied and wrapped, so later changes to the caller's list don't show here and the
		// getter's list can't be modified; a null list throws NullPointerException.
		this.stageSpecifications = Collections.unmodifiableList(new ArrayList<>(stageSpecifications));
	}

	public List<DeployedStageSpecification> getStageSpecifications()
	{
		return stageSpecifications;
	}
}
