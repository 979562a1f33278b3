package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This interface defines basic methods for Method object serializers which must handle mutable parameters 
 * (e.g. input arguments which may have their contents modified by a method call)
 *
 */
public interface MutableSerializer extends Serializer {

    /**
     * Loads a mutable value into a mutable object
     *
     * @param input
     *            the DataInput to read from
     * @param value
     *            the mutable object to set the value of
     *
     * @throws IOException
     *             thrown if an error occurs in reading the object
     */
    public void load(DataInput input, Object value) throws IOException;

    /**
     * Writes a mutable value to the DataOutput
     *
     * @param output
     *            the DataOutput to write to
     * @param value
     *            the object to write
     *
     * @throws IOException
     *             thrown if an error occurs in storing the object
     */
    public void store(DataOutput output, Object value) throws IOException;
}
