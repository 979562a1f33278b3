/*
 * A Stage whose interface can be updated, failing with StageMetadataException.
 */
package com.g1.dcg.stage;

import com.g1.dcg.stage.metadata.StageInterface;

public interface DynamicStage extends Stage
{
	void updateInterface(StageInterface stageInterface) throws StageMetadataException;
}
