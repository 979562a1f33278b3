/*
 * Writes one CSV row per microflow response to a per-flow, per-stage file in the logs directory,
 * after a header row. Rows are buffered in memory and appended in groups of batchSize, and close
 * appends whatever remains. initialize must run first because it alone sets the target file. Each
 * write opens the file in append mode and closes it again.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicroflowDetailedFileStatistics implements MicroflowStatistics {
    private static final Logger logger = LoggerFactory.getLogger(MicroflowDetailedFileStatistics.class);
    private static final String DELIMITER = ",";
    /**
     * Number of buffered rows that triggers a write; a value of 1 or less makes every response
     * write immediately.
     */
    private int batchSize = 10;
    private File logFile;
    private String flowId;
    private String stageId;
    private String logsDir;
    private boolean errorLogged;
    /**
     * Pending rows not yet written; null until the first response after a flush.
     */
    private List<String> lines;

    MicroflowDetailedFileStatistics(String flowId, String stageId, String logsDir) {
        this.flowId = flowId;
        this.stageId = stageId;
        this.logsDir = logsDir;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    @Override
    public MicroflowStatistics initialize() {
        this.logFile = new File(this.logsDir, "microflow_" + this.flowId + "_" + this.stageId + ".csv");
        // Deleting an existing file gives each run a fresh log. If deletion fails, only a warning
        // is logged, and the header and rows are appended after the old content.
        if (this.logFile.exists() && !this.logFile.delete()) {
            String warning = "Error initializing microflow statistics log file " + this.logFile.getAbsolutePath();
            logger.warn(warning);
        }

        StringBuilder builder = new StringBuilder();
        builder.append("Index").append(",").append("Agent ID").append(",").append("Start Record").append(",").append("End Record").append(",").append("Request Size").append(",").append("Response Size").append(",").append("Time (ms)");
        this.writeLines(Arrays.asList(builder.toString()));
        return this;
    }

    @Override
    public void handleResponse(MicroFlowResponse response) {
        if (this.lines == null) {
            this.lines = new ArrayList<>();
        }

        String nextLine = this.format(response);
        this.lines.add(nextLine);
        // Flush buffered lines to the file once a full batch has accumulated
        if (this.lines.size() >= this.batchSize) {
            this.writeLines(this.lines);
            // Dropping the list rather than clearing it means the next response starts a new one,
            // and close has nothing left to write.
            this.lines = null;
        }

    }

    @Override
    public void close() {
        // Rows from a partial final batch, for example 3 left over after batches of 10, are
        // written here; without close they would be lost.
        if (this.lines != null) {
            this.writeLines(this.lines);
        }

    }

    private String format(MicroFlowResponse response) {
        StringBuilder builder = new StringBuilder();
        // Column order matches the header: request index, responding agent, start and end record,
        // request batch size, response batch size and execution time.
        builder.append(response.getRequestHeader().getIndex()).append(",").append(response.getResponseHeader().getRuntimeAgentId()).append(",").append(response.getRequestHeader().getStartRecord()).append(",").append(response.getRequestHeader().getEndRecord()).append(",").append(response.getRequestHeader().getBatchSize()).append(",").append(response.getResponseHeader().getResponseBatchSize()).append(",").append(response.getResponseHeader().getExecutionTime());
        return builder.toString();
    }

    private void writeLines(List<String> lines) {
        FileOutputStream fos = null;
        PrintWriter printWriter = null;

        try {
            // Append mode keeps the header and earlier batches, and opening the file on each call
            // means no file handle is held between batches.
            fos = new FileOutputStream(this.logFile, true);
            printWriter = new PrintWriter(new BufferedOutputStream(fos));
            Iterator<String> iterator = lines.iterator();

            while (iterator.hasNext()) {
                String line = iterator.next();
                printWriter.println(line);
            }

            return;
        } catch (IOException e) {
            // Only the first failure is logged to avoid flooding the log
            if (!this.errorLogged) {
                String warning = "Error logging microflow statistics";
                MicroflowDetailedFileStatistics.logger.warn(warning, e);
                this.errorLogged = true;
            }

            return;
        } finally {

            // Closing the PrintWriter flushes its buffer to the file and closes the underlying
            // stream.
            if (printWriter != null) {
                printWriter.close();
            }

        }

    }
}
