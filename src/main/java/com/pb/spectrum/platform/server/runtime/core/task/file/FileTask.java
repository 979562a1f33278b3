/*
 * Describes a one-off file operation: the action to apply, the destination folder used by MOVE,
 * and the files to act on. FileTaskRunner reads these values, and the task reports FILE as its
 * runnable type.
 */
package com.pb.spectrum.platform.server.runtime.core.task.file;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;

import java.io.File;

public class FileTask extends GeneralTask {

    private FileAction fileAction;
    private String destinationPath;
    private File[] files;

    public FileTask(FileAction fileAction, String destinationPath, File[] files) {
        this.fileAction = fileAction;
        this.destinationPath = destinationPath;
        this.files = files;
    }

    public FileAction getFileAction() {
        return fileAction;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public File[] getFiles() {
        return files;
    }

    @Override
    public RunnableType getRunnableType() {
        return RunnableType.FILE;
    }

}
