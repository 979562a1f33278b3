/*
 * Runs each call on an invoker borrowed from a pool and returned afterwards, with the pool set to
 * make borrowers wait when it is exhausted. The setters must be called first, then initialize.
 * Initialize checks the required fields, creates one RemoteComponentBean through the factory,
 * wraps it in a MethodInvokerObjectFactory, and builds the pool that it also stores on the bean
 * metadata. invoke fails until initialize has run.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.runtime.core.component.Pool;
import com.pb.spectrum.platform.server.runtime.core.component.PoolConfiguration;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteComponentBean;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteComponentBeanFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.MethodInvokerObjectFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

class PooledMethodInvoker implements MethodInvoker
{
	private static final Log log = LogFactory.getLog(PooledMethodInvoker.class);
	/**
	 * Prefix of a JVM system property: the bean name is appended to form a per-component
	 * threadsafe override key.
	 */
	private static final String THREADSAFE_PROPERTY_PREFIX = "g1.server.invoker.threadsafe.";
	private PoolConfiguration poolConfiguration;
	private ModuleInfo moduleInfo;
	private RemoteBeanMetadata remoteBeanMetadata;
	private RemoteComponentBeanFactory factory;
	private Properties dynamicProperties;
	
	private Pool pool;
	private String poolName;
	private VMInfo vmInfo;

	void setPoolConfiguration(PoolConfiguration poolConfiguration)
	{
		this.poolConfiguration = poolConfiguration;
	}
	
	public void setModuleInfo(ModuleInfo info) {
		this.moduleInfo = info;
	}

	/**
	 * The threadsafe override is applied as soon as the metadata is set, so it is in place before
	 * initialize uses the metadata.
	 */
	void setRemoteBean(RemoteBeanMetadata rb)
	{
		remoteBeanMetadata = rb;
		updateRemoteBeanMetadata(remoteBeanMetadata);
	}
	
	public void setFactory(RemoteComponentBeanFactory factory)
	{
		this.factory = factory;
	}
	
	public void setDynamicProperties(Properties props)
	{
		this.dynamicProperties = props;
	}
	
	public void setVmInfo(VMInfo vmInfo)
	{
		this.vmInfo = vmInfo;
	}
	
	/**
	 * Besides the two checked fields, poolConfiguration and factory must be set beforehand, since
	 * both are dereferenced without a check.
	 */
	public void initialize()
	{
		if (remoteBeanMetadata == null)
		{
			throw new IllegalStateException("remoteBean field must not be null");
		}
		if (moduleInfo == null) {
			throw new IllegalStateException("moduleInfo field must not be null");
		}
	
		PoolableObjectFactory<MethodInvoker> pof = getObjectFactory();		
		
		pool = new Pool();
		pool.setName(poolConfiguration.getName());
		pool.setMaxActive(poolConfiguration.getMaxActive());
		poolName = poolConfiguration.getName();

		GenericObjectPool objectPool = pool.getGenericObjectPool();
		// An exhausted pool makes borrowObject wait rather than fail.
		objectPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
		objectPool.setFactory(pof);
		pool.setGenericObjectPool(objectPool);
		
		remoteBeanMetadata.setPool(pool);

	}
	
	public Object invoke(Method method, Object[] parms)
			throws Exception
	{
		if (pool == null)
		{
			throw new IllegalStateException("PooledMethodInvoker has not been initialized");
		}
		// Only the wait for a pooled invoker is timed, under a monitor name ending in the pool
		// name.
		Monitor borrowMonitor = MonitorFactory.start("RemoteComponent.borrow."+poolName);
		MethodInvoker invoker =  (MethodInvoker) pool.borrowObject();
		borrowMonitor.stop();
		try
		{
			return invoker.invoke(method , parms);
		}
		finally
		{
			// Returning in finally puts the invoker back even when the call throws. Without it,
			// the pool would drain and later borrowers would wait.
			pool.returnObject(invoker);
		}		
	}
	
	public void close() throws Exception
	{
		// pool is null if initialize never ran, which makes close a no-op.
		if (pool != null)
		{
			pool.close();
		}
	}
	
	private PoolableObjectFactory<MethodInvoker> getObjectFactory()
	{
		// Runs once per initialize, so the pool's object factory is built around this single bean.
		RemoteComponentBean remoteComponentBean = factory.create(moduleInfo, remoteBeanMetadata, dynamicProperties, vmInfo);
		
		return new MethodInvokerObjectFactory(remoteComponentBean);
		
	}
 
	private void updateRemoteBeanMetadata(RemoteBeanMetadata rbm) {
		String threadsafeProp = System.getProperty(THREADSAFE_PROPERTY_PREFIX + rbm.getName());
		// Only a threadsafe component can be overridden. For a bean named Foo,
		// -Dg1.server.invoker.threadsafe.Foo=false makes it non-threadsafe, and any value other
		// than true (ignoring case) also means false. A non-threadsafe bean keeps its model and
		// logs an error. Without the property, nothing changes.
		if (rbm.isThreadsafe() && threadsafeProp != null) 
			rbm.setThreadsafe(Boolean.parseBoolean(threadsafeProp));
		else if (!rbm.isThreadsafe() && threadsafeProp != null) 
			log.error("Attempt to change threadsafe model of a non-threadsafe remote component ["+rbm.getName()+"].  Ignoring override.");
	}
}
