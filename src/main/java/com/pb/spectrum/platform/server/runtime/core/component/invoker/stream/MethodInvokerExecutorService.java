package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The MethodInvokerExecutorService supplies thread pool executors to the MethodInvoker.
 */
class MethodInvokerExecutorService extends ThreadPoolExecutor {

    // closed once no more tasks are active
    private Closeable closeable;

    public MethodInvokerExecutorService(Closeable closeable) {
        super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
        this.closeable = closeable;
    }

    @Override
    public synchronized void execute( Runnable command ) {
        super.execute(command);
    }

    @Override
    protected synchronized void afterExecute( Runnable r, Throwable t ) {
        super.afterExecute(r, t);
        int activeCount = getActiveCount() - 1;
        // the finishing task still counts as active; close when it was the last one
        if (activeCount == 0) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
