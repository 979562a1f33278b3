/*
 * Creates resource bundles for a stage. Their temporary files go under a "resources" folder in the
 * given temp directory, and each new bundle is announced on the event publisher so it can be
 * registered. A bundle is created only when there is no stage context, or when the context has
 * resource bundles enabled. Otherwise create returns null. Each bundle's source label is made from
 * the context's namespace and its "StageLabel" value.
 */
package com.pb.spectrum.platform.server.runtime.core.job.resource;

import com.g1.dcg.stage.ResourceBundleFactory;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.file.DefaultTempFileSource;
import com.pb.spectrum.platform.server.common.file.TempFileSource;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;

import java.io.File;

public class ResourceBundleFactoryImpl
  implements ResourceBundleFactory
{
  private TempFileSource fileSource;

  private ProductEventRuntimePublisher dispatcher;

  private ServerStageContext context;

  public ResourceBundleFactoryImpl(ServerStageContext ctx, ProductEventRuntimePublisher dispatcher, String tmpDir)
  {
    this.context = ctx;
    this.dispatcher = dispatcher;

    // If the folder cannot be created, parentDir stays null and the file source gets null.
    File parentDir = null;
    if (tmpDir != null)
    {
      File tempResourceDir = new File(tmpDir, "resources");
      tempResourceDir.mkdirs();
      parentDir = tempResourceDir.exists() ? tempResourceDir : null;
    }

    fileSource = new DefaultTempFileSource(parentDir);
  }

  @Override
  public ResourceBundle create(String type, String name)
  {
    // Create a resource bundle only if there is no context or the context has resource bundles enabled.
    // Otherwise return null to indicate the resource bundle is not supported.
    ResourceBundle bundle = null;
    if (context == null || context.isResourceBundlesEnabled() )
    {
         bundle = new ResourceBundle(fileSource);
         bundle.setType(type);
         bundle.setName(name);
         bundle.setSource(getSource());
    }
    // Announce the new bundle so that it can be registered
    if (dispatcher != null && bundle != null) dispatcher.fireEvent(new RegisterResourceBundleEvent(bundle));

    return bundle;
  }

  private String getSource()
  {
    // The same text is used when a context exists but has no namespace.
    if (context == null) return "no label";

    String namespace = context.getNamespace().toString();
    String label = context != null ? context.get("StageLabel") : "no label";
    // The namespace and label are joined with no separator. For example, namespace "ns" and label
    // "Stage1" give "nsStage1", while an empty namespace gives just "Stage1".
    return namespace.length() > 0 ? (namespace + label) : label;
  }
  
}
