/*
 * Plain holder for one hot-file monitor definition, filled by FileMonitorUnmarshaller and read by
 * FileMonitorRunner. It carries the file settings to watch, how their readiness combines, the
 * working folder for moved files, the follow-up sub-task definition and the post-processing
 * action.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.runtime.core.task.file.FileAction;

import java.util.List;

public class HotFileCondition {

    private String configName;
    private String workingPath;
    private FileAction postAction;
    /**
     * Taken from the postAction element's backupPath attribute; null when that attribute is
     * absent.
     */
    private String postActionPath;
    /**
     * The runner compares this with AND ignoring case; any other value, null included, means OR.
     */
    private String logicOperator;
    /**
     * Raw job or processflow XML fragment; subTaskRunnableType says which of the two it is.
     */
    private String subTaskXml;
    private GeneralTask.RunnableType subTaskRunnableType;
    /**
     * One entry per monitored folder and wildcard; the runner builds one trigger handler for each
     * entry.
     */
    private List<HotFileConditionFileSetting> fileSettings;

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getSubTaskXml() {
        return subTaskXml;
    }

    public void setSubTaskXml(String subTaskXml) {
        this.subTaskXml = subTaskXml;
    }

    public GeneralTask.RunnableType getSubTaskRunnableType() {
        return subTaskRunnableType;
    }

    public void setSubTaskRunnableType(GeneralTask.RunnableType subTaskRunnableType) {
        this.subTaskRunnableType = subTaskRunnableType;
    }

    public String getWorkingPath() {
        return workingPath;
    }

    public void setWorkingPath(String workingPath) {
        this.workingPath = workingPath;
    }

    public FileAction getPostAction() {
        return postAction;
    }

    public void setPostAction(FileAction postAction) {
        this.postAction = postAction;
    }

    public String getPostActionPath() {
        return postActionPath;
    }

    public String getLogicOperator() {
        return logicOperator;
    }

    public void setLogicOperator(String logicOperator) {
        this.logicOperator = logicOperator;
    }

    public void setPostActionPath(String postActionPath) {
        this.postActionPath = postActionPath;
    }

    public List<HotFileConditionFileSetting> getFileSettings() {
        return fileSettings;
    }

    public void setFileSettings(List<HotFileConditionFileSetting> fileSettings) {
        this.fileSettings = fileSettings;
    }

}
