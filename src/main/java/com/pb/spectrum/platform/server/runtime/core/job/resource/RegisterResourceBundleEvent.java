package com.pb.spectrum.platform.server.runtime.core.job.resource;

import com.g1.dcg.stage.ResourceBundle;
import com.pb.spectrum.platform.server.common.eventing.AsynchEvent;

/**
 * The register resource bundle event is a simple asynchronous event used to notify the server that a resource bundle
 * was created by a dataflow stage.
 *
 *
 */
public class RegisterResourceBundleEvent extends AsynchEvent
{
  private ResourceBundle bundle;

  public RegisterResourceBundleEvent(ResourceBundle bundle)
  {
    this.bundle = bundle;
  }

  public ResourceBundle getBundle()
  {
    return bundle;
  }
}
