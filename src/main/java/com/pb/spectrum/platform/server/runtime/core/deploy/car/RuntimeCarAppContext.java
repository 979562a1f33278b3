/*
 * Extends CarAppContext with one constant, a bean name for a method invoker factory.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.pb.spectrum.platform.server.common.deploy.car.CarAppContext;

/**
 * Runtime extension of CarAppContext.
 */
public interface RuntimeCarAppContext extends CarAppContext {

    String METHOD_INVOKER_FACTORY_BEAN = "CAR.MethodInvokerFactory";

}
