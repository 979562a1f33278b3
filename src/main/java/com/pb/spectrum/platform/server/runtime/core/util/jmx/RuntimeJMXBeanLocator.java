package com.pb.spectrum.platform.server.runtime.core.util.jmx;

import com.pb.spectrum.platform.server.common.jmx.DCGBeanLocator;

import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * <p>
 * 
 * JMX BeanLocator implementation used to assist in locating MBeans generated via the
 * {@link org.springframework.jmx.export.annotation.ManagedResource} annotation.
 * 
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=BeanLocator", description = "Configuration Bean Locator")
public class RuntimeJMXBeanLocator
    extends DCGBeanLocator
{

}
