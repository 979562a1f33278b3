package com.pb.spectrum.platform.server.common.deploy.car;

/**
 * Names of the beans every module's application context holds.
 */
public interface CarAppContext
{
	String MODULE_INFO_BEAN = "CAR.ModuleInfo";
}
