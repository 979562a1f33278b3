/*
 * Event carrying a stage registration and an update flag chosen by the creator; both its service
 * flag and its toString suffix are read from that registration's metadata.
 */
package com.pb.spectrum.platform.server.runtime.core.stage.event;

import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;

public class StageRegisteredEvent extends StageEvent {
    private StageRegistration registration;
    private boolean update;

    public StageRegisteredEvent(StageRegistration reg, boolean update) {
        registration = reg;
        this.update = update;
    }

    public StageRegistration getStageRegistration() {
        return registration;
    }

    public boolean isUpdate() {
        return update;
    }

    /**
     * Assumes a non-null registration with metadata, as isService also does.
     */
    public String toString() {
        return super.toString() + ":" + registration.getMetadata().getName();
    }

	@Override
	public boolean isService() {
		return registration.getMetadata().isService();
	}
	
}
