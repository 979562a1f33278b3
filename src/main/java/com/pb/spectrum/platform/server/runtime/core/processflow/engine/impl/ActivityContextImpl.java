/*
 * Holds the state of one running activity: interface providers keyed by class, plus named values.
 * Interface lookups fall back to the owning process flow when nothing is registered locally.
 * Values sit in a plain HashMap, so a name may map to null and a later add replaces an earlier
 * one.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlow;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ServerActivityContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Current state of the executing activity.
 */
public class ActivityContextImpl implements ServerActivityContext {

  private ProcessFlow processFlow;
  // A map of interface classes to provider objects.
  @SuppressWarnings("rawtypes")
  private Map<Class, Object> interfaces;
  // A map of names to values.
  private Map<String, Object> values;
  

  public ActivityContextImpl(ProcessFlow processFlow) {
    this.interfaces = new HashMap<Class, Object>();
    this.values = new HashMap<String, Object>();
    this.processFlow = processFlow;
  }
  
  
  /**
   * A local registration wins over the process flow's. The process flow is asked only on a local
   * miss, and a null processFlow makes lookups purely local. Because registerInterface rejects
   * null providers, a null from the local map always means nothing was registered for that class.
   */
  public Object getInterface(Class ifaceClass) {
    Object iface = this.interfaces.get(ifaceClass);
    if (iface == null && this.processFlow != null) {
      iface = this.processFlow.getInterface(ifaceClass);
    }
    return iface;
  }


  public void registerInterface(Class ifaceClass, Object iface) {
    if (ifaceClass == null) {
      throw new IllegalArgumentException("Cannot register with null class");
    }
    if (iface == null) {
      throw new IllegalArgumentException("Cannot register null interface object");
    }
    // Registering the same class again replaces the earlier provider.
    this.interfaces.put(ifaceClass, iface);
  }


  public void addValue(String name, Object value) {
    this.values.put(name, value);
  }

  public Object getValue(String name) {
    return this.values.get(name);
  }

  public Map<String,Object> getValues() {
    // This is a read-only view rather than a copy, so it shows values added after it was obtained.
    return Collections.unmodifiableMap(this.values);
  }

}
