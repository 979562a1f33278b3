/*
 * Rewrites a distributed dataflow stage definition into a copy that runs the microflow distributor
 * stage. The original stage's settings and sizing are carried inside the copy as marshalled XML.
 * convert returns null whenever no rewrite applies. The check for disabled distribution also
 * clears the distributed flag on the caller's definition.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageConverter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.DistributorSettings;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.io.StringWriter;
import java.util.Map;

import javax.xml.bind.JAXB;

public class MicroFlowStageConverterImpl implements StageConverter {
    public static final String STAGE_NAME = "microFlowDistributor";
    private static final String DISTRIBUTOR = "-distributor";
    private static final String DISABLE_DISTRIBUTED = "0";

    public MicroFlowStageConverterImpl() {}

    @Override
    public DataflowStageDefinition convert(StageRegistration stageRegistration, DataflowStageDefinition dataflowStageDefinition, Map<String, String> dataflowOptions) throws MicroFlowException {
        DataflowStageDefinition converted = null;
        // Conversion happens only for a non-null, distributed definition outside inspection mode.
        // The disable check runs last because of short-circuiting, so its side effect only touches
        // definitions that were distributed. dataflowOptions must be non-null once that check is
        // reached.
        if (dataflowStageDefinition != null && RunMode.getMode() != RunMode.INSPECTION && dataflowStageDefinition.isDistributed() && !this.checkDistributedProcessingDisabled(dataflowStageDefinition, dataflowOptions)) {
            converted = new DataflowStageDefinition(dataflowStageDefinition);
            DistributorSettings settings = new DistributorSettings();
            settings.setSettings(dataflowStageDefinition.getSettings());
            settings.setStageLabel(dataflowStageDefinition.getLabel());
            settings.setStageName(dataflowStageDefinition.getStageName());
            settings.setGroupFieldName(dataflowStageDefinition.getGroupFieldName());
            settings.setBatchSize(dataflowStageDefinition.getBatchSize());
            settings.setNumInstances(dataflowStageDefinition.getNumInstances());
            StringWriter writer = new StringWriter();
            // JAXB serialises the DistributorSettings bean to XML text, which replaces the copy's
            // settings so the distributor stage can recover the wrapped stage's name, label,
            // grouping, batch size and instance count.
            JAXB.marshal(settings, writer);
            converted.setStageName("microFlowDistributor");
            converted.setSettings(writer.toString());
            // For example, a label of Geocode becomes Geocode-distributor on the copy.
            converted.setLabel(dataflowStageDefinition.getLabel() + "-distributor");
        }

        return converted;
    }

    /**
     * A global node count of "0" disables distribution for every stage. Otherwise a per-stage key
     * built from the label, such as microflow.node.count.Geocode, disables it for that stage only.
     * Either way the definition is marked not distributed.
     */
    private boolean checkDistributedProcessingDisabled(DataflowStageDefinition stageDefinition, Map<String, String> dataflowOptions) {
        if ("0".equals(dataflowOptions.get("microflow.node.count"))) {
            stageDefinition.setDistributed(false);
            return true;
        } else if ("0".equals(dataflowOptions.get("microflow.node.count." + stageDefinition.getLabel()))) {
            stageDefinition.setDistributed(false);
            return true;
        } else {
            return false;
        }
    }
}
