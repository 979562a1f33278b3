/*
 * Checked exception that wraps another Exception as its cause and is declared by the Queue
 * methods.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

@SuppressWarnings({"serial"})
public class QueueException
    extends Exception
{
    public QueueException( Exception ee )
    {
        super( ee );
    }
}
