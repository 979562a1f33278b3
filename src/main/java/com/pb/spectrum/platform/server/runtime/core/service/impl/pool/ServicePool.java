/*
 * Wraps a commons-pool GenericObjectPool of PooledDataflowProcess objects made by the given
 * factory, and counts borrowed processes and total requests. Borrows take a read lock, so many can
 * run at once, while clear takes the write lock, which blocks new borrows. Clear then waits on a
 * latch until each process counted as active is returned, and only then empties the pool. The
 * latch is created, counted down and reset only inside synchronized(this) blocks.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.pool.impl.GenericObjectPool;

public class ServicePool {
    
    private String name;
    private CountDownLatch latch;
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private AtomicLong active = new AtomicLong();
    private AtomicLong totalRequests = new AtomicLong();
    private GenericObjectPool<PooledDataflowProcess> genericObjectPool;
    private PooledDataflowProcessFactory factory;
    
    ServicePool(String name, ServicePoolConfig config, PooledDataflowProcessFactory factory) {
        this.name = name;
        genericObjectPool = new GenericObjectPool(factory, config);
        this.factory = factory;
    }

    public void setConfiguration(GenericObjectPool.Config config) {
        genericObjectPool.setConfig(config);
    }

    public String getName() {
        return name;
    }

    public void setName(String poolName) {
        this.name = poolName;
    }

    public void setMaxActive(int maxActive) {
        genericObjectPool.setMaxActive(maxActive);
    }
    
    /**
     * Returns false while the factory reports no stage names (null).
     */
    boolean containsStage(String name) {
    	// the factory knows the stage names once it has built a dataflow
    	Set<String> stageNames = factory.getStageNames();
    	return stageNames != null && stageNames.contains(name);
    }
    
    public Object borrowObject() throws Exception {
        // Borrows share the read lock and only wait while clear holds the write lock.
        lock.readLock().lock();
        try {
            final Object obj = genericObjectPool.borrowObject();
            // Counters change only after a successful borrow, so a failed borrow leaves both
            // unchanged.
            active.incrementAndGet();
            totalRequests.incrementAndGet();
            return obj;
        }finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Takes no lock, so returns can still finish while clear holds the write lock and waits for
     * them.
     */
    public void returnObject(PooledDataflowProcess pooledObject) throws Exception {
        genericObjectPool.returnObject(pooledObject);
        // The monitor keeps the decrement and countdown from interleaving with clear installing or
        // dropping the latch.
        synchronized(this) {
            active.decrementAndGet();
            if(latch != null) {
                latch.countDown();
            }
        }
    }

    public void close() throws Exception {
        genericObjectPool.close();
    }

    public void clear() {
        lock.writeLock().lock();
        try {
            synchronized(this) {
                // The latch is sized from the active count at this moment: with 3 borrowed, clear
                // waits for 3 returns, and with 0 it does not wait.
                latch = new CountDownLatch((int)active.get());
            }
            // The wait runs outside the monitor so returning threads can enter it and count down.
            latch.await();
            genericObjectPool.clear();
        } catch (InterruptedException e) {
            // On interrupt the pool is not cleared, and the interrupt flag is restored.
            Thread.currentThread().interrupt();
        } finally {
            synchronized(this) {
                // Dropping the latch stops later returns from counting down a finished latch.
                latch = null;
            }
            lock.writeLock().unlock();
        }
    }

    ServicePool.PoolStatus getPoolStatus() {
        return new ServicePool.PoolStatus(name, genericObjectPool.getNumActive(), genericObjectPool.getNumIdle(), totalRequests.get(), genericObjectPool.getMaxActive());
    }

    @Override
    public String toString() {
        return "[numActive=" + genericObjectPool.getNumActive() + ", numIdle=" + genericObjectPool.getNumIdle() + "]";
    }

    public static class PoolStatus implements Comparable {

        private String name;
        private long numActive;
        private long numIdle;
        private long totalRequests;
        private long maxActive;

        PoolStatus(String name, long numActive, long numIdle, long totalRequests, int maxActive) {
            this.name = name;
            this.numActive = numActive;
            this.numIdle = numIdle;
            this.totalRequests = totalRequests;
            this.maxActive = maxActive;
        }

        @Override
        public String toString() {
            return name + "[numActive=" + numActive + ", numIdle=" + numIdle + ", totalRequests=" + totalRequests + ", maxActive=" + maxActive + "]";
        }

        @Override
        public int compareTo(Object o) {
            if (o instanceof PoolStatus) {
                PoolStatus input = (PoolStatus) o;
                int returnValue = this.name.compareTo(input.name);
                returnValue = returnValue != 0 ? returnValue : Long.compare(this.numActive, input.numActive);
                returnValue = returnValue != 0 ? returnValue : Long.compare(this.numIdle, input.numIdle);
                returnValue = returnValue != 0 ? returnValue : Long.compare(this.totalRequests, input.totalRequests);
                return returnValue;
            }
            else {
                return 1;
            }
        }
    }
}
