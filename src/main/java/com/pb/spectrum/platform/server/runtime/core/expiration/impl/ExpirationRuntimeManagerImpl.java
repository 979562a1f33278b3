/*
 * Collects expiration details from every registered bean that implements Expirable and returns
 * them as a sorted set. Each bean is queried with its own class loader as the thread's context
 * loader. The caller's loader is restored afterwards, even when the query fails.
 */
package com.pb.spectrum.platform.server.runtime.core.expiration.impl;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.ExpirationInfo;
import com.pb.spectrum.platform.server.runtime.core.expiration.ExpirationRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpirationRuntimeManagerImpl implements ExpirationRuntimeManager {

	private final static Logger logger = LoggerFactory.getLogger(ExpirationRuntimeManager.class);

	private BeanRegistry beanRegistry;

	public void setBeanRegistry(BeanRegistry beanRegistry) {
		this.beanRegistry = beanRegistry;
	}

	/**
	 * Same as the two-argument form with removeOkay set to true.
	 */
	public Collection<ExpirationInfo> getRuntimeExpirationInfo(int daysToExpire) {
		return getRuntimeExpirationInfo(daysToExpire, true);
	}

	public Collection<ExpirationInfo> getRuntimeExpirationInfo(int daysToExpire, boolean removeOkay) {
		// TreeSet keeps entries in ExpirationInfo's natural ordering, and entries that compare
		// equal collapse into one.
		Set<ExpirationInfo> productExp = new TreeSet<ExpirationInfo>();
		for (String beanName : beanRegistry.getBeanNames()) {
			Object bean = beanRegistry.getBean(beanName);
			if (bean instanceof Expirable) {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(bean.getClass().getClassLoader());
					ExpirationInfo info = ((Expirable) bean).getExpirationInfo();
					if (info != null) {
						info.check(daysToExpire);
						if (removeOkay) {
							// If removeOkay returns null, this bean adds nothing to the result.
							info = info.removeOkay();
						}
						if (info != null) {
							productExp.add(info);
						}
					}
				} catch (Exception e) {
					logger.debug("Error accessing version info for " + beanName, e);
					// A failing bean still appears, as an error entry dated now, instead of
					// aborting the whole scan.
					ExpirationInfo info = new ExpirationInfo("Error accessing expiration info: " + beanName, new Date());
					productExp.add(info);
				} finally {
					Thread.currentThread().setContextClassLoader(cl);
				}
			}
		}
		return productExp;
	}
}
