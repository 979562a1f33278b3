/*
 * Wraps another DataMapOutput and keeps the MicroFlowFile that output writes to. Strategies that
 * receive only a DataMapOutput can cast it back and recover the file, while write, close and
 * getTotalRecords all pass straight through to the wrapped output.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.file;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowFile;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

public class FileAugmentedDataMapOutput implements DataMapOutput {

    private MicroFlowFile microFlowFile;
    private DataMapOutput dataMapOutput;

    public FileAugmentedDataMapOutput(MicroFlowFile microFlowFile, DataMapOutput dataMapOutput) {
        this.microFlowFile = microFlowFile;
        this.dataMapOutput = dataMapOutput;
    }

    /**
     * Used by the request and response strategies after casting, to reach the file behind the
     * wrapped output.
     */
    public MicroFlowFile getMicroFlowFile() {
        return microFlowFile;
    }

    @Override
    public void write(DataMap dataMap) {
        dataMapOutput.write(dataMap);
    }

    @Override
    public void close() {
        dataMapOutput.close();
    }

    @Override
    public long getTotalRecords() {
        return dataMapOutput.getTotalRecords();
    }
}
