/*
 * Base type for stage events, extending SynchEvent and requiring each subclass to report whether
 * its stage is a service.
 */
package com.pb.spectrum.platform.server.runtime.core.stage.event;

import com.pb.spectrum.platform.server.common.eventing.SynchEvent;

public abstract class StageEvent extends SynchEvent {
	public abstract boolean isService();
}
