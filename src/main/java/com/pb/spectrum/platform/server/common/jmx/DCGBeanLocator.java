package com.pb.spectrum.platform.server.common.jmx;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;

/**
 * Lists the MBeans registered with the platform MBean server, to find the ones exported from
 * {@link org.springframework.jmx.export.annotation.ManagedResource} beans.
 */
public class DCGBeanLocator
{
	@ManagedOperation(description = "Lists the object names of the MBeans that match a pattern")
	@ManagedOperationParameter(name = "pattern", description = "Object name pattern, e.g. com.pb.spectrum.platform.runtime:*")
	public Set<String> findBeans(String pattern) throws MalformedObjectNameException
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName query = pattern == null || pattern.trim().isEmpty() ? null : new ObjectName(pattern.trim());
		Set<String> names = new TreeSet<>();
		for (ObjectName name : server.queryNames(query, null))
		{
			names.add(name.getCanonicalName());
		}
		return names;
	}
}
