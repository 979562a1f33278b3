/*
 * Wraps a GeneralTask as a decorator and attaches the hot-file condition that drives
 * FileMonitorRunner. One constructor stores the wrapped task and then parses the condition from
 * getRunnableXml, yielding null for empty XML; the other takes a ready-made condition.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskDecorator;

public class FileMonitorTask extends GeneralTaskDecorator {
    
    private HotFileCondition condition;

    public HotFileCondition getCondition() {
        return condition;
    }
    
    FileMonitorTask(GeneralTask task) throws ScheduleException {
        this.task = task;
        this.condition = new FileMonitorUnmarshaller(getRunnableXml()).unmarshall();
    }

    FileMonitorTask(GeneralTask task, HotFileCondition condition) {
        this.task = task;
        this.condition = condition;
    }

}
