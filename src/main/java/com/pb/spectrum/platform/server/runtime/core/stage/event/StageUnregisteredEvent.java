/*
 * Event for a stage's removal, holding its name, its StageInterface and a service flag.
 */
package com.pb.spectrum.platform.server.runtime.core.stage.event;

import com.g1.dcg.stage.metadata.StageInterface;

public class StageUnregisteredEvent extends StageEvent {
    private String stageName;
    private StageInterface stageInterface;
    /**
     * Supplied by the creator, since this event keeps no registration metadata to read the flag
     * from.
     */
    private boolean service;

    public StageUnregisteredEvent(String stageName, StageInterface stageInterface, boolean service) {
        this.stageName = stageName;
        this.stageInterface = stageInterface;
        this.service = service;
    }

    public String getStageName() {
        return stageName;
    }

    public StageInterface getStageInterface() {
        return stageInterface;
    }

	@Override
	public boolean isService() {
		return service;
	}
}
