/*
 * Combines providing, publishing and settings validation of stage runtimes with lookup of
 * registered stages, by path or all together, and removal of every registration for one server.
 */
package com.pb.spectrum.platform.server.runtime.core.stage;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.stage.StageSettingsValidator;

import java.util.Collection;

public interface StageRuntimeManager extends StageRuntimeProvider, StageRuntimePublisher, StageSettingsValidator  {
	
	/**
	 * As an interface constant it is implicitly public static final and visible to every
	 * implementer.
	 */
	static final String SERVER_ID_OVERRIDE_PROPERTY = "__g1_internal_server_id_override_property__";

    void unregisterAll(ServerDefinition server);

	StageRegistration getRegisteredStage(String path);

	Collection<StageRegistration> getRegisteredStages();

}
