/*
 * Builds an ActivityRegistration that presents a dataflow as a job activity. It sets fixed
 * interface flags, uses the definition's name and the JOB_ACTIVITY_TYPE type, and attaches the
 * factory set on this object.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import com.g1.dcg.activity.ActivityTemplateFactory;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

public class DataflowActivityRegistrationFactory
{
	/**
	 * Type string stored in every registration's metadata.
	 */
	public static final String JOB_ACTIVITY_TYPE = "com.g1.dcg.server.processflow.activities.job.JobActivity";

	/**
	 * Must be set before createRegistration is called, or each registration gets a null factory.
	 */
	private ActivityTemplateFactory activityTemplateFactory;

	public void setActivityTemplateFactory(ActivityTemplateFactory activityTemplateFactory)
	{
		this.activityTemplateFactory = activityTemplateFactory;
	}

	public ActivityRegistration createRegistration(DataflowVersionDefinition definition)
	{
		// Every dataflow activity gets the same interface: fixed inputs and outputs, able to split
		// and join, and needing no configuration.
		ActivityInterface activityInterface = new ActivityInterface();
		activityInterface.setDynamicInputs(false);
		activityInterface.setDynamicOutputs(false);
		activityInterface.setSplitCapable(true);
		activityInterface.setJoinCapable(true);
		activityInterface.setRequireConfig(false);

		ActivityMetadata metadata = new ActivityMetadata();
		metadata.setName(definition.getName());
		metadata.setType(JOB_ACTIVITY_TYPE);
		metadata.setActivityInterface(activityInterface);

		ActivityRegistration registration = new ActivityRegistration();
		registration.setMetadata(metadata);
		// All registrations from this factory share the same ActivityTemplateFactory instance.
		registration.setFactory(activityTemplateFactory);
		return registration;
	}
}
