package com.pb.spectrum.platform.server.runtime.core.task;

public enum TaskType {

    SCHEDULE,   // Regular scheduled task or processflow
    HOTFILE,    // 'Hot file' job file-dependency triggered task or processflow
    ;

}
