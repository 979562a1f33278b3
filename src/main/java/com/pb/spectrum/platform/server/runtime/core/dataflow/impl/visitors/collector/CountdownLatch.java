/*
 * Wraps a `java.util.concurrent.CountDownLatch` that is built from the stored count only when
 * `initialize` runs. `await` and `countDown` need `initialize` first. `setCount` is allowed only
 * while no latch exists. `cleanup` discards the latch, so a later `initialize` starts again from
 * the full count.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.collector;

import com.g1.dcg.platform.Latch;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContextInterface;

import java.util.concurrent.CountDownLatch;

public class CountdownLatch implements Latch, ServerStageContextInterface {

    private int count;
    private CountDownLatch latch;

    public CountdownLatch() {
        this(0);
    }

    public CountdownLatch(int count) {
        this.count = count;
    }

    public void setCount(int count) {
        if (latch != null) {
            throw new IllegalStateException("Cannot change count after latch is initialized");
        }
        this.count = count;
    }

    public void await() throws InterruptedException {
        latch.await();
    }

    @Override
    public void initialize() {
        // Each call builds a fresh latch; with count 3 it releases waiters after three `countDown`
        // calls.
        latch = new CountDownLatch(count);
    }

    public void countDown() {
        if (latch == null) {
            throw new IllegalStateException("initialize() needs to be called before countDown()");
        }
        latch.countDown();
    }

    @Override
    public void cleanup() {
        // After this, `countDown` throws until `initialize` runs again, and `setCount` is
        // permitted again.
        latch = null;
    }

    @Override
    public String toString() {
        return "CountdownLatch{" +
                "count=" + count +
                ", latch=" + latch +
                '}';
    }
}
