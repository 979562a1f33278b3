/*
 * Wraps a general task and reads the process flow name from its runnable XML once, during
 * construction, then marks the task as a PROCESS runnable.
 */
package com.pb.spectrum.platform.server.runtime.core.task.processflow;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskDecorator;

import java.util.Map;

/**
 * Extended task which includes ProcessFlow name
 */
public class ProcessFlowTask extends GeneralTaskDecorator {
   
   private String processFlowName;
   
   public ProcessFlowTask(GeneralTask task) throws ScheduleException {
      // The wrapped task is stored in the inherited field before its XML is read.
      this.task = task;
      Map<String,Object> taskInfo = new ProcessFlowUnmarshaller().unmarshall(task.getRunnableXml());
      // Null when the XML is empty or has no non-blank name; a schema or parse failure instead
      // throws ScheduleException from this constructor.
      processFlowName = (String) taskInfo.get(ProcessFlowUnmarshaller.PROCESSFLOW_NAME);
      setRunnableType(GeneralTask.RunnableType.PROCESS);
   }
   
   String getProcessFlowName() {
      return processFlowName;
   }

}
