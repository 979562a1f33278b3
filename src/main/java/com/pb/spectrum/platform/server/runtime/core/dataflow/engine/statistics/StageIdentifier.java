/*
 * Value identifying a stage by id, name and label. Equality and hash code cover all three fields,
 * any of which may be null, so instances can serve as map or set keys.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import java.util.Objects;

public class StageIdentifier {
    private String stageId;

    private String stageName;

    private String stageLabel;

    public StageIdentifier(String stageId, String stageName, String stageLabel) {
        this.stageId = stageId;
        this.stageName = stageName;
        this.stageLabel = stageLabel;
    }

    public String getStageId() {
        return stageId;
    }

    public String getStageName() {
        return stageName;
    }

    public String getStageLabel() {
        return stageLabel;
    }

    /**
     * Requires exactly the same class, so a subclass instance never equals a plain
     * StageIdentifier, even with the same three values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}
        StageIdentifier that = (StageIdentifier) o;
        return Objects.equals(stageId, that.stageId) &&
                Objects.equals(stageName, that.stageName) &&
                Objects.equals(stageLabel, that.stageLabel);
    }

    @Override
    public int hashCode() {

        return Objects.hash(stageId, stageName, stageLabel);
    }

    @Override
    public String toString() {
        return "StageIdentifier{" +
                "stageId='" + stageId + '\'' +
                ", stageName='" + stageName + '\'' +
                ", stageLabel='" + stageLabel + '\'' +
                '}';
    }
}
