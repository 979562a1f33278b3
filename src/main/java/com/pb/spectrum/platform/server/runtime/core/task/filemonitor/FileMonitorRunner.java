/*
 * Performs one hot-file check for a monitoring task and, when the trigger condition is met,
 * prepares a run-once follow-up task. Each runTask rebuilds the scanner and one TriggerFileHandler
 * per configured file setting, polls twice with a pause in between, and combines the handlers'
 * readiness using the task's AND/OR operator. When the condition holds, it moves picked files into
 * the working folder and stores the sub-task and its schedule on the task. The handler list and
 * scanner are shared by these private steps and replaced on every run, so the steps must run in
 * that order.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import com.g1.dcg.server.poller.PollerException;
import com.g1.dcg.server.scanner.DeploymentScanner;
import com.g1.dcg.server.scanner.ScanDirectory;
import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.ScheduleFactory;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileMonitorRunner extends GeneralTaskRunner {

    private static final Logger logger = LoggerFactory.getLogger(FileMonitorRunner.class);

    private List<TriggerFileHandler> triggerFileHandlers;

    private FileMonitorTask fileMonitorTask;

    private DeploymentScanner deploymentScanner;

    /**
     * Passed to each new DeploymentScanner and also sets the pause between the two polls;
     * prototype copies it to new runners.
     */
    private int minFileMaturity = -1;

    public void setMinFileMaturity(int minFileMaturity) {
        this.minFileMaturity = minFileMaturity;
    }

    @Override
    public void setTask(GeneralTask task) throws ScheduleException {
        // A task that is not already a FileMonitorTask is wrapped, which parses its XML into a
        // HotFileCondition and may throw ScheduleException.
        if (task instanceof FileMonitorTask) {
            fileMonitorTask = (FileMonitorTask) task;
        } else {
            fileMonitorTask = new FileMonitorTask(task);
        }
    }

    @Override
    public GeneralTask getTask() {
        return this.fileMonitorTask;
    }

    @Override
    public GeneralTask.RunnableType getType() {
        return GeneralTask.RunnableType.HOTFILE;
    }

    @Override
    public void runTask() {
        try {
            // init must come before poll, which uses the scanner that init creates; the readiness
            // check then reads the handlers that init fills.
            init();

            // If the sleep between polls is interrupted, the run ends without checking readiness
            // and without recording an exception.
            poll();

            // When the condition is not met, nothing is moved and no post task is set during this
            // run.
            if (allFilesReady()) {
                moveFilesToWorkingDirectory();

                initPostTask();
            }
        } catch (InterruptedException i) {
        } catch (Exception ex) {
            logger.error("Error monitoring file(s).", ex);
            this.exceptions.add(ex);
        }
    }

    /** Initialize state for the current scanning iteration. */
    private void init() {
        // A fresh handler list is built on each run, so readiness and picked files never carry
        // over between runs.
        triggerFileHandlers = new ArrayList<>();

        deploymentScanner = new DeploymentScanner();
        deploymentScanner.setMinFileMaturity(minFileMaturity);

        HotFileCondition condition = fileMonitorTask.getCondition();
        // One handler and one scan directory per file setting: the setting's count becomes the
        // handler's minimum, and its wildcard filters file names in the monitored path.
        for (HotFileConditionFileSetting monitor : condition.getFileSettings()) {
            TriggerFileHandler handler = new TriggerFileHandler();
            handler.setMinimumFileCount(monitor.getCount());
            triggerFileHandlers.add(handler);
            ScanDirectory sd = new ScanDirectory();
            sd.setDirectoryName(monitor.getMonitorPath());
            sd.setFileFilter(new WildcardFileFilter(monitor.getWildcard()));
            sd.setHandler(handler);
            sd.setDeploymentScanner(deploymentScanner);
            // Each ScanDirectory is linked to the shared scanner and started here, before poll
            // runs.
            sd.start();
        }
    }

    private void poll() throws PollerException, InterruptedException {
        deploymentScanner.poll();
        //check for file maturity
        Thread.sleep((minFileMaturity + minFileMaturity));
        deploymentScanner.poll();
    }

    private boolean allFilesReady() {

        // Only the text AND, in any letter case, selects conjunction; any other value, including
        // null, is treated as OR.
        boolean isLogicalAnd = "AND".equalsIgnoreCase(fileMonitorTask.getCondition().getLogicOperator());
        // AND starts true and is cleared by any handler that is not ready; OR starts false and
        // becomes true at the first ready handler. With no handlers, AND yields true and OR yields
        // false.
        boolean isReady = isLogicalAnd;
        for (TriggerFileHandler handler : triggerFileHandlers) {
            if (isLogicalAnd) {
                isReady &= handler.isReady();
            }
            else {
                if (handler.isReady()) {
                    isReady = true;
                    break;
                }
            }
        }

        if(isReady){
            logger.debug("All required trigger files found for task " + fileMonitorTask.getName() + "."
                    + "  Scheduling appropriate sub-task.");
        }
        else{
            logger.debug("All required trigger files not found for task " + fileMonitorTask.getName());
        }
        return isReady;
    }

    /**
     * Called only after the readiness check passes, so files move only when the whole condition
     * holds.
     */
    private void moveFilesToWorkingDirectory() throws IOException {
        for (TriggerFileHandler handler : triggerFileHandlers) {
            if(handler.isPicked())
                handler.moveFilesTo(fileMonitorTask.getCondition().getWorkingPath());
        }
    }

    private void initPostTask() throws ScheduleException {
        // Overrides from every handler are merged into one Properties object; when two handlers
        // supply the same key, the later handler in the list wins.
        Properties options = getControlFileOverrides();
        SubTaskFactory subTaskFactory = new SubTaskFactory(fileMonitorTask, options, getMovedFiles());
        GeneralTask subTask = subTaskFactory.create();
        // The sub-task is paired with a run-once-now schedule, and this method only stores both on
        // the task.
        ScheduleCondition schedule = new ScheduleFactory().createRunOnceNowSchedule();
        fileMonitorTask.setPostTask(subTask);
        fileMonitorTask.setPostSchedule(schedule);
    }

    private Properties getControlFileOverrides() {
        Properties properties = new Properties();
        for (TriggerFileHandler handler : triggerFileHandlers) {
            Properties sourceSinkOverrides = handler.getSourceSinkPaths();
            properties.putAll(sourceSinkOverrides);
        }
        return properties;
    }

    private Set<TriggerFile> getMovedFiles() {
        // A synchronized set gathers every handler's executing files, so duplicates collapse
        // according to TriggerFile equality.
        Set<TriggerFile> files = Collections.synchronizedSet(new HashSet<TriggerFile>());
        for (TriggerFileHandler handler : triggerFileHandlers) {
            files.addAll(handler.getExecutingFileSet());
        }
        return files;
    }

    @Override
    public GeneralTaskRunner prototype() {
        FileMonitorRunner runner = new FileMonitorRunner();
        runner.setSchedulerManager(this.schedulerManager);
        runner.setTaskProvider(this.taskProvider);
        runner.setJobFactory(this.jobFactory);
        // Besides the shared collaborators, only the maturity setting is copied; the task,
        // handlers and scanner are set up per run.
        runner.setMinFileMaturity(minFileMaturity);
        return runner;
    }

}
