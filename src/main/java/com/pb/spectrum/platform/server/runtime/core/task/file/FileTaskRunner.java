/*
 * Runs a FileTask by applying its single action to each of its files in order: delete, move into
 * the destination folder, rename with a timestamp suffix, or do nothing. setTask must receive a
 * FileTask before runTask, which reads the task without a null check. Failures inside the per-file
 * helpers are only logged, while a failure outside them is logged and added to the inherited
 * exceptions list. Renamed files are collected so that getRenamedFiles can report their new
 * locations.
 */
package com.pb.spectrum.platform.server.runtime.core.task.file;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileTaskRunner extends GeneralTaskRunner {

    private static final Log log = LogFactory.getLog(FileTaskRunner.class);

    private FileTask fileTask;

    /**
     * New paths produced by renameFile; the list grows across every runTask call on this instance
     * and is not reset.
     */
    private List<File> renamedFiles = new ArrayList<>();

    @Override
    public void setTask(GeneralTask task) throws ScheduleException {
        if (task instanceof FileTask) {
            this.fileTask = (FileTask)task;
        } else {
            // Any other task type is rejected here, whereas FileMonitorRunner wraps tasks of other
            // types.
            throw new ScheduleException("Task is not a FileTask.");
        }
    }

    @Override
    public GeneralTask getTask() {
        return this.fileTask;
    }

    @Override
    public GeneralTask.RunnableType getType() {
        return GeneralTask.RunnableType.FILE;
    }

    File[] getRenamedFiles() {
        // Returns a copy as an array, so callers cannot change the internal list.
        return renamedFiles.toArray(new File[0]);
    }
   
    @Override
    public void runTask() {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Running task " + this.fileTask.getName());
            }
            for (File file : fileTask.getFiles()) {
                // The action is read for each file but is the same for all of them; a null action
                // or a null file array throws here, and the catch below logs and records it.
                switch(this.fileTask.getFileAction()) {
                    case DELETE:
                        deleteFile(file);
                        break;
                    case MOVE:
                        moveFile(file, this.fileTask.getDestinationPath());
                        break;
                    case RENAME:
                        renameFile(file);
                        break;
                    case NONE:
                        break;
                }
            }  
        } catch (Exception ex) {
            log.error("Error performing post processing.", ex);
            this.exceptions.add(ex);
        }
    }

    private void deleteFile(File file) {
        try {
            // File.delete reports failure by returning false rather than throwing, so a false
            // result is logged as a warning and the loop continues.
            if (!file.delete()) {
                log.warn("Unable to delete file " + file.getName());
            }
        } catch (Exception exc) {
            log.error("Error deleting file.", exc);
        }
    }

    private void moveFile(File file, String folder) {
        try {
            File dir = new File(folder);
            String parentDirectory = file.getParent();
            // Skips files already in the destination by comparing the parent path text with the
            // folder path, ignoring case; for example, parent /data/In matches folder /data/in.
            if ((parentDirectory != null) && (parentDirectory.toLowerCase().equals(dir.getPath().toLowerCase()))) {
                return;
            }
            File existingFile = new File(dir, file.getName());
            // A file with the same name in the destination is deleted first, because
            // FileUtils.moveToDirectory fails when the target file already exists.
            if (existingFile.exists()) {
                deleteFile(existingFile);
            }
            // The true flag lets moveToDirectory create the destination folder when it does not
            // exist.
            FileUtils.moveToDirectory(file, dir, true);
        } catch (Exception exc) {
            log.error("Error moving file.", exc);
        }
    }

    private void renameFile(File file) {
        try {
            // Renames within the same folder; for example, data.csv becomes
            // data_MM_dd_yyyy_HH_mm_ss.csv filled with the current time.
            String newName = new NameGenerator().generate(file, NameGeneratorType.TIMESTAMP);
            File newFile = new File(file.getParentFile(), newName);
            file.renameTo(newFile);
            renamedFiles.add(newFile);
        } catch (Exception exc) {
            log.error("Error renaming file.", exc);
        }
    }

    @Override
    public GeneralTaskRunner prototype() {
        // The copy shares the scheduler manager, task provider and job factory, but starts with no
        // task and an empty renamed-file list.
        FileTaskRunner runner = new FileTaskRunner();
        runner.setSchedulerManager(this.schedulerManager);
        runner.setTaskProvider(this.taskProvider);
        runner.setJobFactory(this.jobFactory);
        return runner;
    }
    
}
