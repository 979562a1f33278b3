/*
 * Runs a scheduled task as a process flow. setTask wraps the incoming general task, which reads
 * the flow name from its runnable XML. runTask then submits that flow with new default settings
 * through the process flow runtime manager and waits on it. Failures are logged and added to the
 * inherited exceptions list rather than thrown. prototype builds a fresh runner with the same
 * injected collaborators but no task, so setTask must be called before runTask.
 */
package com.pb.spectrum.platform.server.runtime.core.task.processflow;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessFlowSubmitInfo;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessflowSettings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs scheduled ProcessFlow tasks.
 */
public class ProcessFlowRunner extends GeneralTaskRunner {

   private static final Log log = LogFactory.getLog(ProcessFlowRunner.class);
   private static final String OBJECT_TYPE = "Task";

   private ProcessFlowRuntimeManager processFlowRuntimeManager;

   /**
    * Holds the task for this runner instance and stays null until setTask is called.
    */
   private ProcessFlowTask processFlowTask;

   public void setProcessFlowRuntimeManager(ProcessFlowRuntimeManager processFlowRuntimeManager) {
      this.processFlowRuntimeManager = processFlowRuntimeManager;
   }
   
   @Override
   public void setTask(GeneralTask task) throws ScheduleException {
      // An already wrapped task is kept as is, so its XML is not parsed again; any other task is
      // wrapped, which parses its runnable XML and can throw ScheduleException.
      if (task instanceof ProcessFlowTask) {
         processFlowTask = (ProcessFlowTask) task;
      }
      else {
         processFlowTask = new ProcessFlowTask(task);
      }
   }
   
   @Override
   public GeneralTask getTask() {
      return processFlowTask;
   }

   @Override
   public GeneralTask.RunnableType getType() {
      return GeneralTask.RunnableType.PROCESS;
   }

    public void runTask() {
      try {
         String schedulerName = processFlowTask.getName();
         // Keeps the text before the first '|' in the task name, so "Nightly|group" gives
         // "Nightly"; a null name falls back to the process flow name.
         if (schedulerName != null && schedulerName.split("\\|").length > 0 ) {
            schedulerName = schedulerName.split("\\|")[0];
         }
         else {
            schedulerName = processFlowTask.getProcessFlowName();
         }
         
         if (log.isDebugEnabled()) {
            log.debug("Running task " + processFlowTask.getName());
         }
         
         submitProcessFlow(processFlowTask.getProcessFlowName());
      }
      catch (Exception ex) {
         // Catching every Exception keeps runTask from throwing; the failure is kept in the base
         // class's exceptions collection instead.
         log.error("Error running process flow.", ex);
         exceptions.add(ex);
      }
      
   }
   
   @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Execute", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE)
   private void submitProcessFlow(String name) throws  ValidationException {

      ProcessflowSettings settings = new ProcessflowSettings();
      // A newly constructed settings object is passed, and nothing from the task is copied into
      // it.
      ProcessFlowSubmitInfo info = processFlowRuntimeManager.submitProcessFlow(name, settings);

      String processFlowId = info.getPflowId();

      // Waits on the submitted flow by its id, so runTask does not finish until this call returns
      // or throws.
      processFlowRuntimeManager.waitForProcessFlow(processFlowId, 10000L, 0L);
   }

   /**
    * Copies the scheduler manager, task provider, job factory and runtime manager into a new
    * runner; the task is not copied, so the new runner needs its own setTask call.
    */
   public GeneralTaskRunner prototype() {
      ProcessFlowRunner runner = new ProcessFlowRunner();
      runner.setSchedulerManager(schedulerManager);
      runner.setTaskProvider(taskProvider);
      runner.setJobFactory(jobFactory);
      runner.setProcessFlowRuntimeManager(processFlowRuntimeManager);
      return runner;
   }

}
