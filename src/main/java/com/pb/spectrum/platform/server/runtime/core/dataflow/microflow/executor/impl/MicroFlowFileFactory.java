/*
 * Maps microflow identifiers to files under a root data directory, with one subdirectory per
 * correlation ID. setDir must run first, since every path is built from the root it stores.
 * createFile names new request files, getFile resolves an existing name, and the two deleteFile
 * overloads remove either one file or a correlation's whole directory.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowIdentifier;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowFile;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicroFlowFileFactory
{
    private static final Logger logger = LoggerFactory.getLogger(MicroFlowFileFactory.class);

    private File dir;


    public void setDir(File dir) throws MicroFlowException
    {
        this.dir = dir;
        // Fails with MicroFlowException only if the root is missing and mkdirs cannot create it.
        if (!dir.exists())
        {
            if (!dir.mkdirs())
            {
                throw new MicroFlowException("Unable to create microflow data directory: " + dir);
            }
        }
    }


    public MicroFlowFile getFile(MicroFlowIdentifier identifier, String filename)
    {
        File file = new File(getFlowDirectory(identifier.getCorrelationId()), filename);
        return new MicroFlowFile(file, identifier);
    }


    public MicroFlowFile createFile(MicroFlowIdentifier identifier, long index, boolean output)
            throws MicroFlowException
    {
        File flowDir = getFlowDirectory(identifier.getCorrelationId());
        // The mkdirs result is not used because it is false when the directory already exists; the
        // exists check below tells a real failure apart.
        flowDir.mkdirs();
        if (!flowDir.exists())
        {
            throw new MicroFlowException("Unable to create directory for request=" + identifier
                    + ", dir=" + flowDir);
        }
        File newFile = new File(flowDir, getFilename(identifier, index, output));
        logger.debug("Created microflow file: {}", newFile);
        return new MicroFlowFile(newFile, identifier);
    }


    public void deleteFile(MicroFlowIdentifier identifier, String filename)
    {
        File flowDir = getFlowDirectory(identifier.getCorrelationId());
        File file = new File(flowDir, filename);
        // deleteQuietly does not throw on a missing file or a failed delete.
        FileUtils.deleteQuietly(file);
        logger.debug("Deleted microflow file: {}", file);
    }


    public void deleteFile(String correlationId)
    {
        File flowDir = getFlowDirectory(correlationId);
        // Removes the correlation's directory together with everything in it.
        FileUtils.deleteQuietly(flowDir);
        logger.debug("Deleted microflow directory: {}", flowDir);
    }


    private String getFilename(MicroFlowIdentifier id, long index, boolean output)
    {
        StringBuilder builder = new StringBuilder();
        String prefix = "request";
        String suffix = output ? "out" : "in";
        // Builds request-<identifier index>-<index>.<in|out>; for example, identifier index 3,
        // index 7 and output true give request-3-7.out.
        builder.append(prefix).append("-").append(id.getIndex()).append("-").append(index)
                .append(".").append(suffix);
        return builder.toString();
    }


    private File getFlowDirectory(String correlationId)
    {
        return new File(dir, correlationId);
    }
}
