/*
 * Request-side strategy that moves records to a microflow through files addressed by URL.
 * doCreateDataMapOutput creates a file for the identifier and index and wraps a stream output on
 * that file's URL, and the caller writes records into it. doCreateRequestPayload then turns the
 * file into a request URL, and doCreateDataMapInput opens a stream input on the URL carried by a
 * payload. cleanup removes files by correlation id.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.file;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowIdentifier;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.URLGenerator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowFile;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.MicroFlowFileFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.StreamDataMapInputFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.StreamDataMapOutputFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.AbstractMicroflowRequestStrategy;

import java.net.URL;

public class MicroflowFileRequestStrategy extends AbstractMicroflowRequestStrategy<UrlRequestPayload> {

    private MicroFlowFileFactory fileFactory;
    private StreamDataMapInputFactory inputFactory;
    private StreamDataMapOutputFactory outputFactory;
    private URLGenerator urlGenerator;

    MicroflowFileRequestStrategy(MicroFlowFileFactory microFlowFileFactory, StreamDataMapInputFactory inputFactory,
            StreamDataMapOutputFactory outputFactory, URLGenerator urlGenerator) {
        this.fileFactory = microFlowFileFactory;
        this.inputFactory = inputFactory;
        this.outputFactory = outputFactory;
        this.urlGenerator = urlGenerator;
    }

    @Override
    public DataMapOutput doCreateDataMapOutput(MicroFlowIdentifier identifier, long index) throws Exception {
        // Passes false here, where the response strategy passes true when it creates its files.
        MicroFlowFile file = fileFactory.createFile(identifier, index, false);
        FileAugmentedDataMapOutput fileAugmentedOutput = new FileAugmentedDataMapOutput(file, outputFactory.create(file.getURL()));
        return fileAugmentedOutput;
    }

    @Override
    protected UrlRequestPayload doCreateRequestPayload(DataMapOutput output) throws Exception {
        // The cast relies on output having come from doCreateDataMapOutput above; any other
        // DataMapOutput throws ClassCastException.
        FileAugmentedDataMapOutput fileAugmentedOutput = (FileAugmentedDataMapOutput) output;
        // The URL placed in the payload comes from the URL generator, not from the file.getURL()
        // value used for writing.
        URL requestURL = urlGenerator.generate(fileAugmentedOutput.getMicroFlowFile());
        return new UrlRequestPayload(requestURL);
    }

    @Override
    protected DataMapInput doCreateDataMapInput(UrlRequestPayload payload) throws Exception {
        return inputFactory.create(payload.getInputUrl());
    }

    @Override
    public void cleanup(String correlationId) {
        this.fileFactory.deleteFile(correlationId);
    }
}
