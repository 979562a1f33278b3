/*
 * Pairs a file on disk with the flow ID, stage ID and index of the microflow it belongs to, so
 * callers can carry both together; the identifier constructor copies those three values out of a
 * MicroFlowIdentifier.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowIdentifier;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class MicroFlowFile
{
    private File file;
    private String flowId;
    private String stageId;
    private long index;


    public MicroFlowFile(File file, MicroFlowIdentifier identifier)
    {
        this(file, identifier.getFlowId(), identifier.getStageId(), identifier.getIndex());
    }


    public MicroFlowFile(File file, String flowId, String stageId, long index)
    {
        this.file = file;
        this.flowId = flowId;
        this.stageId = stageId;
        this.index = index;
    }

    public File getFile()
    {
        return file;
    }


    public String getFlowId()
    {
        return flowId;
    }


    public String getStageId()
    {
        return stageId;
    }


    public long getIndex()
    {
        return index;
    }


    /**
     * Goes through File.toURI so the path is turned into a properly formed file URL.
     */
    public URL getURL() throws MalformedURLException
    {
        return file.toURI().toURL();
    }
}
