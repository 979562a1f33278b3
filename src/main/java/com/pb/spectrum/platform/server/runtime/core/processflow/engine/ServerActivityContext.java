/*
 * Server-side activity context that, beyond ActivityContext, lets interfaces be registered by
 * class and holds a map of named values.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import com.g1.dcg.activity.ActivityContext;

import java.util.Map;

public interface ServerActivityContext extends ActivityContext {

    void registerInterface(Class interfaceClass, Object iface);

    void addValue(String name, Object value);

    Map<String, Object> getValues();
}
