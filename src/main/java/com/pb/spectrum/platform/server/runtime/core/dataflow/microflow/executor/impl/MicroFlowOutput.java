/*
 * Output-side counterpart of the input wrapper: holds one output port's collection adapter and the
 * DataMapOutput currently attached to it.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.CollectionDataMapOutputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

public class MicroFlowOutput
{

    private CollectionDataMapOutputAdapter collection;
    private DataMapOutput dataMapOutput;


    MicroFlowOutput(CollectionDataMapOutputAdapter collection)
    {
        this.collection = collection;
    }


    public void setDataMapOutput(DataMapOutput output)
    {
        dataMapOutput = output;
        collection.setDataMapOutput(output);
    }


    public CollectionDataMapOutputAdapter getCollectionAdapter()
    {
        return collection;
    }


    public DataMapOutput getDataMapOutput()
    {
        // Returns null after close, so callers must read it before closing.
        return dataMapOutput;
    }


    public void close()
    {
        if (dataMapOutput != null)
        {
            dataMapOutput.close();
            // Clearing both the field and the adapter's reference makes repeated close calls
            // no-ops.
            dataMapOutput = null;
            collection.setDataMapOutput(null);
        }
    }
}
