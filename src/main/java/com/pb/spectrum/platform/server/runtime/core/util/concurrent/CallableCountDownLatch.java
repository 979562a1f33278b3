package com.pb.spectrum.platform.server.runtime.core.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * <p/>
 * A {@link java.util.concurrent.Callable Callable} wrapper implementation comprising a {@link java.util.concurrent.CountDownLatch}, allowing
 * thread synchronization via the CountDownLatch system.
 * <p/>
 * 
 * @see java.util.concurrent.CountDownLatch
 */
public class CallableCountDownLatch
    implements Callable<Object>
{
    /*=======================================
     * INSTANCE VARIABLES
     *=====================================*/
    private CountDownLatch latch;

    /*=========================================
     * CONSTRUCTOR
     *=======================================*/
    /**
     * Constructor.
     * 
     * @param latch a CountDownLatch
     */
    public CallableCountDownLatch(CountDownLatch latch)
    {
        this.latch = latch;
    }

    /*=======================================
     * INTERFACE IMPLEMENTATION
     *=====================================*/
    public Object call() throws InterruptedException
    {
        this.latch.await();
        return null;
    }
}
