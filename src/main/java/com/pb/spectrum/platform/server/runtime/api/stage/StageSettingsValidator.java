package com.pb.spectrum.platform.server.runtime.api.stage;

import com.g1.dcg.stage.ValidationResults;

public interface StageSettingsValidator
{
	ValidationResults validateStageSettings(String stageName, String instanceDescription, String settings);
}
