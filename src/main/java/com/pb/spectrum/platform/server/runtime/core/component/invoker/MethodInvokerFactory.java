/*
 * Builds a MethodInvoker for one remote bean from an instance id, a product, module data, dynamic
 * properties, a maximum number of active instances and VM information. Setup may throw any
 * exception.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;

import java.util.Properties;

public interface MethodInvokerFactory
{
	MethodInvoker create(String instanceId, String product, ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata, Properties dynamicProperties, int maxActive, VMInfo vmInfo) throws Exception;
}
