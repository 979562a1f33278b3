/*
 * Builds a single StageUsageEvent from a dataflow's statistics. Each stage's statistics become one
 * StageUsageInfo with its record counts, processing time, elapsed span and blocking figures.
 * Blocking percentages are derived from the elapsed span. The dataflow's own elapsed span and
 * identity fields wrap the list.
 */
package com.pb.spectrum.platform.server.runtime.core.monitors;

import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.StageStatistics;
import com.pb.spectrum.platform.server.runtime.api.stage.monitor.StageUsageEvent;
import com.pb.spectrum.platform.server.runtime.api.stage.monitor.StageUsageInfo;

import java.util.ArrayList;
import java.util.List;

public class DataflowStaticsToStageUsageEventTransformer
{

    public StageUsageEvent convert(DataflowStatistics statistics)
    {
        List<StageUsageInfo> stageUsage = new ArrayList<StageUsageInfo>();
        // Iterates the values of the stage statistics map, so the list follows that map's
        // iteration order.
        for (StageStatistics stageStats : statistics.getStageStatistics().values())
        {
            // convert from stage statistics to stage usage info
            long delta = stageStats.getTimestamp() - stageStats.getStartTimestamp();
            StageUsageInfo usageInfo = new StageUsageInfo(
                    stageStats.getStageName(),
                    stageStats.getStageLabel(),
                    stageStats.getRecordsRead(),
                    stageStats.getRecordsWritten(),
                    delta,
                    stageStats.getProcessingTime());

            usageInfo.setReadBlockingTime(stageStats.getReadBlockingTime());
            // Percent is left unset when the span or blocking time is zero, which avoids dividing
            // by zero; e.g. 1000 blocked in a 4000 span gives 100*1000/4000 = 25.
            if (delta > 0 && stageStats.getReadBlockingTime() > 0)
            {
                usageInfo.setReadBlockingPercent(100 * stageStats.getReadBlockingTime() / delta);
            }

            usageInfo.setWriteBlockingTime(stageStats.getWriteBlockingTime());
            if (delta > 0 && stageStats.getWriteBlockingTime() > 0)
            {
                // Same calculation as read blocking, e.g. 500 of 2000 gives 25.
                usageInfo.setWriteBlockingPercent(100 * stageStats.getWriteBlockingTime() / delta);
            }

            usageInfo.setOptions(stageStats.getOptions());

            stageUsage.add(usageInfo);
        }

        // Whole-dataflow span, computed the same way as each stage's span but from the dataflow's
        // own timestamps.
        long elapsed = statistics.getTimestamp() - statistics.getStartTimestamp();

        return new StageUsageEvent(
                statistics.getUser(),
                statistics.getDataflowId(),
                statistics.getRunMode(),
                statistics.isRemote(),
                elapsed,
                stageUsage);
    }

}
