/*
 * Stage registration configuration for a stage object that already exists, together with its
 * settings class; it exposes both through StageProvider and keeps both exactly as they were passed
 * in.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage;

import com.g1.dcg.stage.Stage;
import com.pb.spectrum.platform.server.config.api.stage.AbstractStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageProvider;

public class AnnotatedStageRegistrationConfiguration 
	extends AbstractStageRegistrationConfiguration
	implements StageProvider
{
    private Stage stage;
    private Class settingsClass;
    
    public AnnotatedStageRegistrationConfiguration(Stage stage, Class settingsClass) {
        this.stage = stage;
        this.settingsClass = settingsClass;
    }
    
    /**
     * Resolved from the stage's runtime class, so a stage loaded by a deployment-specific loader
     * reports that loader.
     */
    public ClassLoader getClassLoader() {
    	return stage.getClass().getClassLoader();
    }

    public Stage getStage() {
        return stage;
    }

    public Class getSettingsClass() {
        return settingsClass;
    }
}
