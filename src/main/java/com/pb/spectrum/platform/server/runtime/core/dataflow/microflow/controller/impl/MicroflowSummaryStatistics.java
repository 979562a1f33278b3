/*
 * Aggregates microflow responses per runtime agent and overall, then logs a text summary when
 * closed. handleResponse routes each response to a per-agent MicroflowNodeStatistics, created the
 * first time that agent ID appears. It also adds the response's request and response batch sizes
 * to the running totals. initialize records the start time and close the end time, so both must be
 * called around the responses for the elapsed time to be meaningful.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicroflowSummaryStatistics implements MicroflowStatistics {
    private static final Logger logger = LoggerFactory.getLogger(MicroflowSummaryStatistics.class);
    /**
     * Keyed by runtime agent ID; the summary lists agents in HashMap iteration order, not arrival
     * order.
     */
    private Map<String, MicroflowNodeStatistics> nodeStatistics = new HashMap<>();
    String jobNumber;
    private String flowId;
    private String stageId;
    private long startTime;
    private long endTime;
    /**
     * Sums of request batch sizes and of response batch sizes across all agents.
     */
    private AtomicLong totalRequestRecords = new AtomicLong();
    private AtomicLong totalResponseRecords = new AtomicLong();

    public MicroflowSummaryStatistics(String jobNumber, String flowId, String stageId) {
        this.jobNumber = jobNumber;
        this.flowId = flowId;
        this.stageId = stageId;
    }

    @Override
    public MicroflowStatistics initialize() {
        this.startTime = System.currentTimeMillis();
        return this;
    }

    @Override
    public void handleResponse(MicroFlowResponse response) {
        String runtimeAgentId = response.getResponseHeader().getRuntimeAgentId();
        // An agent's entry is created lazily and handles its response right away, so every entry
        // has seen at least one response before any summary reads it.
        MicroflowSummaryStatistics.MicroflowNodeStatistics stat = this.nodeStatistics.computeIfAbsent(runtimeAgentId, (s) -> {
            return new MicroflowSummaryStatistics.MicroflowNodeStatistics(runtimeAgentId);
        });
        stat.handleResponse(response);
        this.totalRequestRecords.addAndGet(response.getRequestHeader().getBatchSize());
        this.totalResponseRecords.addAndGet(response.getResponseHeader().getResponseBatchSize());
    }

    @Override
    public void close() {
        this.endTime = System.currentTimeMillis();
        logger.info(this.getSummary());
    }

    private String getSummary() {
        StringBuilder builder = new StringBuilder();
        builder.append("Microflow Statistics").append("\n");
        builder.append("Job Number: ").append(this.jobNumber).append("\n");
        builder.append("Flow/Stage Name: ").append(this.flowId).append("/").append(this.stageId).append("\n");
        // Elapsed milliseconds are divided down to whole minutes with truncation: 150000 ms
        // reports 2 minutes, and anything under 60000 ms reports 0.
        builder.append("Total Time: ").append((this.endTime - this.startTime) / 60000L).append(" minutes").append("\n");
        builder.append("Total Request Records: ").append(this.totalRequestRecords.get()).append("\n");
        builder.append("Total Response Records: ").append(this.totalResponseRecords.get()).append("\n");
        Iterator<String> agentIds = this.nodeStatistics.keySet().iterator();

        while(agentIds.hasNext()) {
            String agentId = agentIds.next();
            builder.append("Node: ").append(agentId).append("\n");
            builder.append(this.nodeStatistics.get(agentId).getSummary());
        }

        builder.append("\n");
        return builder.toString();
    }

    /**
     * Per-agent counters for one runtime agent: batch count, total execution time, and the index
     * and size of the largest request, the largest response and the slowest batch.
     */
    private static class MicroflowNodeStatistics {
        private String id;
        private long largestRequestBatch = 0L;
        private long largestRequestBatchSize = 0L;
        private long largestResponseBatch = 0L;
        private long largestResponseBatchSize = 0L;
        private long longestBatch = 0L;
        private long longestBatchTime = 0L;
        private long totalTime = 0L;
        private long totalBatches = 0L;

        MicroflowNodeStatistics(String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }

        void handleResponse(MicroFlowResponse response) {
            ++this.totalBatches;
            this.totalTime += response.getResponseHeader().getExecutionTime();
            // Strict comparisons keep the earliest batch on ties: if batches #3 and #7 both
            // request 500 records, #3 is reported. A batch of size 0 never replaces the initial
            // zero.
            if (this.largestRequestBatchSize < response.getRequestHeader().getBatchSize()) {
                this.largestRequestBatchSize = response.getRequestHeader().getBatchSize();
                this.largestRequestBatch = response.getRequestHeader().getIndex();
            }

            if (this.largestResponseBatchSize < response.getResponseHeader().getResponseBatchSize()) {
                this.largestResponseBatchSize = response.getResponseHeader().getResponseBatchSize();
                this.largestResponseBatch = response.getRequestHeader().getIndex();
            }

            if (this.longestBatchTime < response.getResponseHeader().getExecutionTime()) {
                this.longestBatchTime = response.getResponseHeader().getExecutionTime();
                this.longestBatch = response.getRequestHeader().getIndex();
            }

        }

        String getSummary() {
            StringBuilder builder = new StringBuilder();
            builder.append("   Total number of batches: ").append(this.totalBatches).append("\n");
            // Integer division truncates the average; for example, 1050 ms over 4 batches gives
            // 262ms. totalBatches is at least 1 because entries exist only after a response.
            builder.append("   Average batch execution time: ").append(this.totalTime / this.totalBatches).append("ms").append("\n");
            builder.append("   Largest batch request: #").append(this.largestRequestBatch).append(" ").append(this.largestRequestBatchSize).append(" records").append("\n");
            builder.append("   Largest batch response: #").append(this.largestResponseBatch).append(" ").append(this.largestResponseBatchSize).append(" records").append("\n");
            builder.append("   Longest batch time: #").append(this.longestBatch).append(" ").append(this.longestBatchTime).append("ms").append("\n");
            return builder.toString();
        }
    }
}
