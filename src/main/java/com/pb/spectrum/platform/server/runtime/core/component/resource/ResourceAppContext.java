/*
 * Bean names under which the resource factories register shared singletons in each resource
 * context, so beans there can look them up or have them injected.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

public interface ResourceAppContext
{
	public static final String RESOURCE_ID_BEAN = "Resource.ID";

	public static final String PROPERTIES_BEAN = "Resource.Properties";

	public static final String STAGE_REGISTRATION_SUPPORT_BEAN = "Resource.StageRegistrationSupport";

	public static final String REMOTE_COMPONENT_METADATA = "Remote.Component.Metadata";

}
