/*
 * Supplies a Stage through a single no-argument accessor.
 */
package com.pb.spectrum.platform.server.runtime.core.stage;

import com.g1.dcg.stage.Stage;

public interface StageProvider {

    Stage getStage();

}
