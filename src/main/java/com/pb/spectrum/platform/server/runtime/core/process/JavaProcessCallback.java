/*
 * Single-method callback receiving a JavaProcess; implementations may throw JavaProcessException.
 */
package com.pb.spectrum.platform.server.runtime.core.process;

public interface JavaProcessCallback
{
    void onProcessDestroy (JavaProcess process) throws JavaProcessException;
}
