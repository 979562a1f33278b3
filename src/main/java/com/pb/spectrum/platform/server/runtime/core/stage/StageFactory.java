/*
 * Builds a Stage from a StageSpecification; accepts reports whether a factory handles that
 * specification.
 */
package com.pb.spectrum.platform.server.runtime.core.stage;

import com.g1.dcg.stage.Stage;
import com.pb.spectrum.platform.server.common.deploy.car.component.StageSpecification;

public interface StageFactory {

	Stage createStage(StageSpecification spec);

    boolean accepts(StageSpecification spec);

}
