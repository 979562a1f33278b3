/*
 * Kryo serializer for Date values. It writes year, month and day as three ints and reads them back
 * in the same order to build a new Date. Because it is marked immutable, Kryo's copy returns the
 * instance itself instead of building a new one.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.serializers.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.pb.spectrum.api.datetime.Date;

/**
 * The date serializer.
 *
 */
public class DateSerializer extends Serializer<Date> {

    /**
     * Default constructor for DateSerializer.
     */
    public DateSerializer() {
        setImmutable( true );
    }

    @Override
    public void write(Kryo kryo, Output output, Date object) {
        output.writeInt( object.getYear() );
        output.writeInt( object.getMonth() );
        output.writeInt( object.getDay() );
    }

    @Override
    public Date read(Kryo kryo, Input input, Class<Date> type) {
        // Reads must match the write order exactly; swapping any two would shift values between
        // fields.
        int year = input.readInt();
        int month = input.readInt();
        int day = input.readInt();

        return new Date( year, month, day );
    }
}
