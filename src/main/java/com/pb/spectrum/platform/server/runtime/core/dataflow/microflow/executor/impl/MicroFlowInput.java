/*
 * Holds one input port's iterable adapter and the DataMapInput currently feeding it, keeping the
 * two in step so that closing releases the input and detaches it from the adapter.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.IterableDataMapInputAdapter;

public class MicroFlowInput
{
    private DataMapInput dataMapInput;
    private IterableDataMapInputAdapter iterable;


    public MicroFlowInput(IterableDataMapInputAdapter iterable)
    {
        this.iterable = iterable;
    }


    public void setDataMapInput(DataMapInput input)
    {
        dataMapInput = input;
        iterable.setDataMapInput(input);
    }


    public IterableDataMapInputAdapter getIterableAdapter()
    {
        return iterable;
    }


    public void close()
    {
        // The null check makes a second close, or a close before any input was set, do nothing.
        if (dataMapInput != null)
        {
            dataMapInput.close();
            dataMapInput = null;
            iterable.setDataMapInput(null);
        }
    }
}
