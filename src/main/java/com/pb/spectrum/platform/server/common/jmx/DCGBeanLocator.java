package com.pb.spectrum.platform.server.common.jmx;

/**
 * The base of the runtime's JMX bean locator.
 */
public class DCGBeanLocator
{
}
