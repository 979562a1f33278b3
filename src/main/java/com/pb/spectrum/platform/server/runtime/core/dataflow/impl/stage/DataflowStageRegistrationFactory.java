package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.stage;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.DataflowStageMetadataFactory;
import com.pb.spectrum.platform.server.config.api.stage.DataflowStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;

/**
 * Creates a "virtual stage metadata" for a dataflow version, which is wrapped by a "virtual
 * stage configuration", putting it into a virtual "stage registration".
 */
public class DataflowStageRegistrationFactory {

    public StageRegistration createStageRegistration (DataflowVersionDefinition definition) {
        StageMetadata metadata = DataflowStageMetadataFactory.make(definition);
        DataflowStageRegistrationConfiguration config = new DataflowStageRegistrationConfiguration(definition);
        return new StageRegistration(metadata, config);
    }
}
