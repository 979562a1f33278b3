/*
 * Post-processing operations that FileTaskRunner applies to each file; NONE leaves files
 * untouched.
 */
package com.pb.spectrum.platform.server.runtime.core.task.file;

public enum FileAction {

    RENAME,
    DELETE,
    MOVE,
    NONE,
    ;

}
