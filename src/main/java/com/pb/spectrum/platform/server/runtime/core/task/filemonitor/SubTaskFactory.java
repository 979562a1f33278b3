/*
 * Builds the one-shot task that runs when a hot-file monitor fires. The constructor captures the
 * monitor task, the stage override options and the trigger files, and reads the sub-task type and
 * XML from the monitor's HotFileCondition. create() copies the monitor task under a new id and
 * name, then wraps it as a JobTask or a ProcessFlowTask according to that type. It also attaches
 * an optional FileTask that applies the condition's post-action to the trigger files on a
 * run-once-now schedule; for jobs, each option becomes a source/sink location override.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.ScheduleFactory;
import com.pb.spectrum.platform.server.runtime.api.job.JobTask;
import com.pb.spectrum.platform.server.runtime.core.task.file.FileAction;
import com.pb.spectrum.platform.server.runtime.core.task.file.FileTask;
import com.pb.spectrum.platform.server.runtime.core.task.processflow.ProcessFlowTask;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.StreamLocation;

import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubTaskFactory
{
    private final static Log log = LogFactory.getLog(SubTaskFactory.class);
    
    private ScheduleFactory scheduleFactory;
    
    private FileMonitorTask fileMonitorTask;
    private Properties options;
    private Set<TriggerFile> triggerFiles;
    private GeneralTask.RunnableType runnableType;
    private String subTaskXml;
    
    SubTaskFactory(FileMonitorTask fileMonitorTask, Properties options, Set<TriggerFile> triggerFiles)
    {
        this.scheduleFactory = new ScheduleFactory();
        this.fileMonitorTask = fileMonitorTask;
        this.options = options;
        this.triggerFiles = triggerFiles;

        // The type and XML are read once here, so every task this factory creates uses the values
        // the condition held at construction.
        HotFileCondition condition = fileMonitorTask.getCondition();
        this.runnableType = condition.getSubTaskRunnableType();
        this.subTaskXml = condition.getSubTaskXml();
    }
    
    public GeneralTask create() throws ScheduleException
    {
        FileTask postActionTask = createPostActionTask();
        ScheduleCondition postActionSchedule = scheduleFactory.createRunOnceNowSchedule();
        
        // The copy starts from the monitor's own settings. A fresh random id keeps it distinct
        // from the monitor task, and the runnable XML is replaced by the sub-task's.
        GeneralTask subtask = GeneralTask.copy(fileMonitorTask);
        subtask.setId(UUID.randomUUID().toString());
        subtask.setRunnableXml(subTaskXml);
        
        // The name joins the monitor name and the type with a pipe, e.g. Monitor1|JOB;
        // JobRunner.runTask splits on that pipe to recover Monitor1.
        subtask.setName(fileMonitorTask.getName() + "|" + runnableType);
        
        // Only JOB and PROCESS are handled; any other type, including null, ends in a
        // ScheduleException.
        if ( runnableType == GeneralTask.RunnableType.JOB )
            return createJobTask(options, subtask, postActionTask, postActionSchedule);
        else if ( runnableType == GeneralTask.RunnableType.PROCESS )
            return createFlowTask(subtask, postActionTask, postActionSchedule);
        else
            throw new ScheduleException("Unsupported sub-task type " + runnableType);
    }
    
    private FileTask createPostActionTask()
    {
        HotFileCondition condition = fileMonitorTask.getCondition();
        // With no post-action this returns null, and the null is passed on unchanged as the post
        // task.
        if ( condition.getPostAction() == FileAction.NONE )
            return null;

        // The file task acts on every trigger file of this firing, in the set's iteration order,
        // at the condition's post-action path.
        FileTask fileTask = new FileTask(condition.getPostAction(), condition.getPostActionPath(), TriggerFile.toFileArray(triggerFiles));
        fileTask.setId(UUID.randomUUID().toString());
        
        String action = fileMonitorTask.getName() + "|" + fileTask.getRunnableType();
        fileTask.setName(action);
        fileTask.setEnabled(true);
                
        return fileTask;
    }
    
    private GeneralTask createFlowTask(GeneralTask subtask, FileTask postActionTask, ScheduleCondition postActionSchedule) throws ScheduleException
    {
        ProcessFlowTask flowTask = new ProcessFlowTask(subtask);
        flowTask.setPostTask(postActionTask);
        flowTask.setPostSchedule(postActionSchedule);
        return flowTask;
    }
    
    private JobTask createJobTask(Properties options, GeneralTask subTask, FileTask postActionTask, ScheduleCondition postActionSchedule) throws ScheduleException
    {
        JobTask jobTask = new JobTask(subTask);
        jobTask.setPostTask(postActionTask);
        jobTask.setPostSchedule(postActionSchedule);
        
        JobOptions jobOptions = jobTask.getJobOptions();
        // Each property name is a stage and its value a URL, e.g. Reader=/in/a.csv adds a
        // StreamLocation with URL /in/a.csv under stage Reader; empty options add nothing.
        for ( String stage : options.stringPropertyNames() )
        {
            String path = options.getProperty(stage);
            log.debug("Found source/sink override:  " + stage + "=" + path);
            
            StreamLocation location = new StreamLocation();
            location.setUrl(path);
            jobOptions.addLocation(stage, location);
        }
        
        return jobTask;
    }
}
