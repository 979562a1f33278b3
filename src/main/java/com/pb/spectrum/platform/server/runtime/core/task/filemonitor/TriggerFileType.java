/*
 * Whether a trigger file is plain data or carries stage overrides.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

public enum TriggerFileType
{
    DATA_FILE,
    CONTROL_FILE;
}
