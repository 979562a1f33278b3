/*
 * Holds commons-pool GenericObjectPool settings for a service pool and adds a field-by-field copy.
 * The copy constructor and clone both go through copyFields, which transfers thirteen public
 * settings, and toString prints the same thirteen, so the two lists have to be kept in step.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import org.apache.commons.pool.impl.GenericObjectPool;

public class ServicePoolConfig extends GenericObjectPool.Config implements Cloneable {
	
	public ServicePoolConfig(){}
	
	/**
	 * Wraps a plain GenericObjectPool.Config as a ServicePoolConfig by copying its values.
	 */
	public ServicePoolConfig(GenericObjectPool.Config config){
		copyFields(config, this);
	}

	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("[maxIdle=").append(maxIdle)
                .append(", minIdle=").append(minIdle)
                .append(", maxActive=").append(maxActive)
                .append(", maxWait=").append(maxWait)
                .append(", whenExhaustedAction=").append(whenExhaustedAction)
                .append(", testOnBorrow=").append(testOnBorrow)
                .append(", testOnReturn=").append(testOnReturn)
                .append(", testWhileIdle=").append(testWhileIdle)
                .append(", timeBetweenEvictionRunsMillis=").append(timeBetweenEvictionRunsMillis)
                .append(", numTestsPerEvictionRun=").append(numTestsPerEvictionRun)
                .append(", minEvictableIdleTimeMillis=").append(minEvictableIdleTimeMillis)
                .append(", softMinEvictableIdleTimeMillis=").append(softMinEvictableIdleTimeMillis)
                .append(", lifo=").append(lifo)
                .append("]");
		return builder.toString();
	}

	
	@Override
	public Object clone() {
		ServicePoolConfig clone = new ServicePoolConfig();
		copyFields(this, clone);
		return clone;
	}
	
	private static void copyFields(GenericObjectPool.Config source, GenericObjectPool.Config dest){
		dest.maxIdle = source.maxIdle;
		dest.minIdle = source.minIdle;
		dest.maxActive = source.maxActive;
		dest.maxWait = source.maxWait;
		dest.whenExhaustedAction = source.whenExhaustedAction;
		dest.testOnBorrow = source.testOnBorrow;
		dest.testOnReturn = source.testOnReturn;
		dest.testWhileIdle = source.testWhileIdle;
		dest.timeBetweenEvictionRunsMillis = source.timeBetweenEvictionRunsMillis;
		dest.numTestsPerEvictionRun = source.numTestsPerEvictionRun;
		dest.minEvictableIdleTimeMillis = source.minEvictableIdleTimeMillis;
		dest.softMinEvictableIdleTimeMillis = source.softMinEvictableIdleTimeMillis;
		dest.lifo = source.lifo;
	}

}
