package com.pb.spectrum.platform.server.runtime.core.processflow.activities.success;

import com.g1.dcg.activity.ActivityTemplate;
import com.g1.dcg.activity.ActivityTemplateFactory;
import com.g1.dcg.activity.SuccessActivityTemplate;
import com.g1.dcg.activity.TemplateConfig;

/**
 * Creates the success activity: a process flow that reaches one has succeeded.
 */
public class SuccessActivityFactory implements ActivityTemplateFactory
{
	/**
	 * The activity type under which the success activity is registered.
	 */
	public static final String TYPE = "com.g1.dcg.activity.SuccessActivityTemplate";

	@Override
	public ActivityTemplate createTemplate(TemplateConfig config)
	{
		return new SuccessActivityTemplate();
	}
}
