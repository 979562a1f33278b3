/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package com.pb.spectrum.platform.server.runtime.core.process;

public class JavaProcessException extends Exception
{
    public JavaProcessException (String message)
    {
        super(message);
    }
}
