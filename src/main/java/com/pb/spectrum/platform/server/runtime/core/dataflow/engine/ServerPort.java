/*
 * Port of a channel that holds a settable id and the StageLifecycle it is attached to.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;

/**
 * A channel Port
 */
public interface ServerPort
{
    /**
     * One DataMap instance, built once when the interface is loaded and shared through this
     * constant.
     */
    public static final DataMap END_ROW = new DefaultDataMapFactory().create();

    public String getPortId();
    public void setPortId( String id );

    public StageLifecycle getStage();
    public void setStage( StageLifecycle stage );
}
