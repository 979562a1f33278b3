/*
 * Kryo serializer for DateTime values. It writes year, month, day, hour, minute and seconds as six
 * ints and reads them back in that order to build a new DateTime. Marked immutable, so Kryo copies
 * return the same instance.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.serializers.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.pb.spectrum.api.datetime.DateTime;

/**
 * The date time serializer.
 *
 */
public class DateTimeSerializer extends Serializer<DateTime> {

    /**
     * Default constructor for DateTimeSerializer.
     */
    public DateTimeSerializer() {
        setImmutable( true );
    }

    @Override
    public void write(Kryo kryo, Output output, DateTime object) {
        // Each writeInt stores four fixed bytes, so every DateTime takes 24 bytes; the read method
        // must consume them in this same order.
        output.writeInt( object.getYear() );
        output.writeInt( object.getMonth() );
        output.writeInt( object.getDay() );
        output.writeInt( object.getHour() );
        output.writeInt( object.getMinute() );
        output.writeInt( object.getSeconds() );
    }

    @Override
    public DateTime read(Kryo kryo, Input input, Class<DateTime> type) {
        // Each read takes the next int in write order, so the year must come first and the seconds
        // last.
        int year = input.readInt();
        int month = input.readInt();
        int day = input.readInt();
        int hour = input.readInt();
        int minute = input.readInt();
        int seconds = input.readInt();

        return new DateTime( year, month, day, hour, minute, seconds );
    }
}
