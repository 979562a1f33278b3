/*
 * Kryo serializer for Time values. It writes hour, minute and seconds as three ints and reads them
 * back in that order to build a new Time. Marked immutable, so Kryo copies return the same
 * instance.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.serializers.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.pb.spectrum.api.datetime.Time;

/**
 * The time serializer.
 *
 */
public class TimeSerializer extends Serializer<Time> {

    /**
     * Default constructor for TimeSerializer.
     */
    public TimeSerializer() {
        setImmutable( true );
    }

    @Override
    public void write(Kryo kryo, Output output, Time object) {
        // Three fixed four-byte ints give 12 bytes per Time; read depends on this order.
        output.writeInt( object.getHour() );
        output.writeInt( object.getMinute() );
        output.writeInt( object.getSeconds() );
    }

    @Override
    public Time read(Kryo kryo, Input input, Class<Time> type) {
        int hour = input.readInt();
        int minute = input.readInt();
        int seconds = input.readInt();

        return new Time( hour, minute, seconds );
    }
}
