/*
 * Reads rows for a stage from its channel, one row per read call. Each row is passed through the
 * optional field transformer, and each row other than the end marker is recorded as the stage
 * context's last data read. When END_ROW arrives, the port marks itself closed, returns null and
 * puts the marker back on the channel. After that, read returns null without touching the channel.
 * The proxy methods delegate to the stage context and need a stage to be set.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerException;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.InputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;

/*
 * A implementation of the input port that is aware of stages.
 *
 * This implementation transforms the data read from the channel
 */
public class ServerInputPortImpl extends ServerPortImpl implements ServerInputPort {
    private boolean closed;
    private ChannelFieldTransformer fieldTransformerList;

    public ServerInputPortImpl(final Channel channel) {
        super(channel);
    }

    @Override
    public void initialize() {
        // Reopens the port, so reads go to the channel again after an earlier end marker.
        this.closed = false;
    }

    @Override
    public void setFieldTransformerList(final ChannelFieldTransformer fieldTransformerList) {
        this.fieldTransformerList = fieldTransformerList;
    }

    protected ChannelFieldTransformer getFieldTransformerList() {
        return this.fieldTransformerList;
    }

    @Override
    public DataMap read() {
        DataMap data = null;

        if (!this.closed) {
            try {
                data = getChannel().get();
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }

            try {
                ChannelFieldTransformer fieldTransformerList = getFieldTransformerList();

                if (fieldTransformerList != null) {
                    // The transformer runs before the end check, so it also receives the END_ROW
                    // marker.
                    fieldTransformerList.transform(data);
                }
            } catch (FieldTransformerException e) {
                // A transform failure is rethrown unchecked because read declares no checked
                // exceptions.
                throw new DataflowRuntimeException(e);
            }

            if (data == END_ROW) {
                this.closed = true;

                data = null;

                try {
                    // The marker is put back so that it remains on the channel for any later get
                    // on it.
                    getChannel().put(END_ROW);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else {
                StageLifecycle stage = getStage();

                if (stage != null) {
                    stage.getContext().setLastDataRead(data);
                }
            }
        }

        return data;
    }

    @Override
    public void addInputPortProxy(final int pos, final InputPortProxy proxy) {
        getStage().getContext().addInputPortProxy(pos, proxy);
    }

    @Override
    public void addInputPortProxy(final String id, final InputPortProxy proxy) {
        getStage().getContext().addInputPortProxy(id, proxy);
    }

    @Override
    public void removeInputPortProxy(final int pos, final Class<InputPortProxy> proxyClass) {
        getStage().getContext().removeInputPortProxy(pos, proxyClass);
    }

    @Override
    public void removeInputPortProxy(final String id, final Class<InputPortProxy> proxyClass) {
        getStage().getContext().removeInputPortProxy(id, proxyClass);
    }
}
