/*
 * Response-side strategy for file-based microflows: records written by the flow go to files, their
 * URLs travel back in a UrlResponsePayload, and the caller turns those URLs back into batch
 * inputs. doCreateDataMapOutput pairs each output with its file, and doGenerateResponsePayload
 * turns those files into URLs and echoes the request's input URL. doHandleResponse deletes the
 * input file and yields one BatchRequest per output URL. doHandleErrorResponse copies the input
 * file to a fresh file and yields one BatchRequest carrying failure status, and output files are
 * opened lazily and deleted when their input closes.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.file;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestHeader;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.URLGenerator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.BatchRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowFile;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.MicroFlowFileFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.MicroFlowOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.FileHelper;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.StreamDataMapInputFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.StreamDataMapOutputFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.AbstractMicroflowResponseStrategy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicroflowFileResponseStrategy extends AbstractMicroflowResponseStrategy<UrlResponsePayload> {

    private static final Logger logger = LoggerFactory.getLogger(MicroflowFileResponseStrategy.class);

    private StreamDataMapInputFactory inputFactory;
    private StreamDataMapOutputFactory outputFactory;
    private MicroFlowFileFactory fileFactory;
    private FileHelper fileHelper;
    private URLGenerator urlGenerator;

    MicroflowFileResponseStrategy(MicroFlowFileFactory fileFactory, StreamDataMapInputFactory inputFactory,
            StreamDataMapOutputFactory outputFactory, URLGenerator urlGenerator, FileHelper fileHelper) {
        this.inputFactory = inputFactory;
        this.fileFactory = fileFactory;
        this.fileHelper = fileHelper;
        this.outputFactory = outputFactory;
        this.urlGenerator = urlGenerator;
    }

    @Override
    protected DataMapOutput doCreateDataMapOutput(MicroFlowRequestHeader requestHeader, long index) throws Exception {
        // Passes true, where the request strategy passes false.
        MicroFlowFile microFlowFile = fileFactory.createFile(requestHeader.getIdentifier(), index, true);
        DataMapOutput dataMapOutput = outputFactory.create(microFlowFile.getURL());
        return new FileAugmentedDataMapOutput(microFlowFile, dataMapOutput);
    }

    @Override
    public UrlResponsePayload doGenerateResponsePayload(MicroFlowRequest request, List<MicroFlowOutput> outputs) {

        // Each output must hold a FileAugmentedDataMapOutput made by doCreateDataMapOutput, or the
        // cast in getOutputFiles throws ClassCastException.
        List<MicroFlowFile> outputFiles = getOutputFiles(outputs);
        return new UrlResponsePayload(((UrlRequestPayload) request.getPayload()).getInputUrl(), generateOutputURLs(outputFiles));
    }

    @Override
    public UrlResponsePayload doGenerateErrorResponsePayload(MicroFlowRequest request) {
        // Output URLs are left null; doHandleErrorResponse reads only the input URL from the
        // payload.
        return new UrlResponsePayload(((UrlRequestPayload) request.getPayload()).getInputUrl(), null);
    }

    @Override
    protected List<BatchRequest> doHandleResponse(MicroFlowResponse<UrlResponsePayload> response) throws Exception {

        // The input file is found again from the request identifier and the last path segment of
        // the payload's input URL.
        MicroFlowFile inputFile = fileFactory.getFile(response.getRequestHeader().getIdentifier(),
                getNameOfFile(response.getPayload().getInputUrl()));

        // Deletes the request's input file before returning; each output file is deleted later,
        // when its UrlDataMapInput is closed.
        fileHelper.deleteFile(inputFile.getURL());

        // Every output batch keeps the original request's index, so two output URLs give two
        // BatchRequests with the same index, and an empty list gives no batches.
        return response.getPayload().getOutputUrls().stream()
                .map(url -> new BatchRequest(response.getRequestHeader().getIndex(), new UrlDataMapInput(url)))
                .collect(Collectors.toList());
    }

    @Override
    protected List<BatchRequest> doHandleErrorResponse(MicroFlowResponse<UrlResponsePayload> response) throws Exception {

        MicroFlowFile inputFile = fileFactory.getFile(response.getRequestHeader().getIdentifier(),
                getNameOfFile(response.getPayload().getInputUrl()));
        // A new file at index 0 receives a byte copy of the failed input; it is read through a
        // UrlDataMapInput and deleted when that input closes.
        MicroFlowFile newOutputFile = fileFactory.createFile(response.getRequestHeader().getIdentifier(), 0, true);

        File output = newOutputFile.getFile();
        File input = inputFile.getFile();

        InputStream inputStream = null;
        OutputStream outputStream = null;

        // pass the failed request's input records on unchanged, marked with a failure status
        try {
            // Both streams are closed quietly in finally, so a failed copy still releases them
            // while the copy's exception propagates.
            inputStream = new BufferedInputStream(new FileInputStream(input));
            outputStream = new BufferedOutputStream(new FileOutputStream(output));
            IOUtils.copy(inputStream, outputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }

        // This map is attached to the single returned BatchRequest; its description names the
        // runtime agent and the cause stack trace.
        Map<String, Object> statusData = new HashMap<String, Object>();
        statusData.put("Status", "F");
        statusData.put("Status.Code", "MicroFlowFailed");
        statusData.put("Status.Description", "MicroFlow failed on " + response.getResponseHeader().getRuntimeAgentId()
                + ", cause: " + response.getException().getCauseStackTrace());

        BatchRequest newBatchRequest = new BatchRequest(response.getRequestHeader().getIndex(),
                new UrlDataMapInput(newOutputFile.getURL()), statusData);

        return Collections.singletonList(newBatchRequest);
    }

    /**
     * URLs are built in the same order as the files, which follows the order of the outputs list.
     */
    private List<URL> generateOutputURLs(List<MicroFlowFile> files) {
        List<URL> urls = new ArrayList<>();
        for (MicroFlowFile microFlowFile : files) {
            URL url = urlGenerator.generate(microFlowFile);
            urls.add(url);
        }
        return urls;
    }

    /**
     * Removes files by correlation id, the same call as the request strategy's cleanup.
     */
    @Override
    public void cleanup(String correlationId) {
        this.fileFactory.deleteFile(correlationId);
    }

    private List<MicroFlowFile> getOutputFiles(List<MicroFlowOutput> outputs) {
        List<MicroFlowFile> outputFiles = new ArrayList<>();
        for (MicroFlowOutput output : outputs) {
            FileAugmentedDataMapOutput fileAugmentedOutput = (FileAugmentedDataMapOutput) output.getDataMapOutput();
            outputFiles.add(fileAugmentedOutput.getMicroFlowFile());
        }
        return outputFiles;
    }

    /**
     * Returns the last path segment with its leading slash, e.g. /tmp/mf/in.bin gives /in.bin; a
     * path without a slash is returned unchanged.
     */
    private String getNameOfFile(URL url) {
        String path = url.getPath();
        int lastSlash = path.lastIndexOf('/');

        return lastSlash >= 0 ? path.substring(lastSlash) : path;
    }

    /**
     * Reads records from a file URL and removes that file when closed; the stream is opened only
     * on the first read.
     */
    private class UrlDataMapInput implements DataMapInput {

        private DataMapInput delegate;
        private URL url;

        UrlDataMapInput(URL url) {
            this.url = url;
        }

        @Override
        public DataMap read() {

            // A batch that is closed without being read never opens the stream, but close still
            // deletes the file.
            if (delegate == null) {
                createDelegate();
            }
            return delegate.read();
        }

        @Override
        public void close() {
            // The delegate is closed before the delete so the open stream no longer holds the
            // file.
            if (delegate != null) {
                delegate.close();
            }
            // A delete failure is logged as a warning and not rethrown, so this step never makes
            // close fail.
            try {
                fileHelper.deleteFile(url);
            } catch (Exception e) {
                logger.warn("Error closing microflow output", e);
            }
        }

        private void createDelegate() {
            delegate = inputFactory.create(url);
        }
    }
}
