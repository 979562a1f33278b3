/*
 * Pairs an activity's metadata with the ActivityTemplateFactory that makes its templates. Both are
 * set through setters.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import com.g1.dcg.activity.ActivityTemplateFactory;

public class ActivityRegistration
{
	private ActivityMetadata metadata;
	private ActivityTemplateFactory factory;

	public ActivityMetadata getMetadata()
	{
		return metadata;
	}

	public void setMetadata(ActivityMetadata metadata)
	{
		this.metadata = metadata;
	}

	public ActivityTemplateFactory getFactory()
	{
		return factory;
	}

	public void setFactory(ActivityTemplateFactory factory)
	{
		this.factory = factory;
	}
}
