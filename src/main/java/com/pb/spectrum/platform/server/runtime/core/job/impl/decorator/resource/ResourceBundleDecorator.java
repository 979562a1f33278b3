package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.resource;

import com.g1.dcg.stage.ResourceBundleFactory;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.job.JobDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.event.JobStateChangeEvent;
import com.pb.spectrum.platform.server.runtime.core.job.resource.RegisterResourceBundleEvent;
import com.pb.spectrum.platform.server.runtime.core.job.resource.ResourceBundleFactoryImpl;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

/**
 * Listens for resource bundles being registered by the stages and collects them.
 * 
 * Also supplies the server-side implementation of ResourceBundleFactory to the stage context. The collected resource bundles are registered with the job
 * transaction when the job succeeds.
 * 
 */
public class ResourceBundleDecorator implements JobDecorator {

  private String jobId;
  private String tmpDir;
  private JobTransactionProvider jobTransactionProvider;

  public ResourceBundleDecorator(String jobId, JobTransactionProvider jobTransactionProvider, String tmpDir) {
    this.jobId = jobId;
    this.tmpDir = tmpDir;
    this.jobTransactionProvider = jobTransactionProvider;
  }

  @Override
  public void decorate(JobProcess jobProcess) throws Exception {

    ResourceBundleListener bundleListener = new ResourceBundleListener(jobId, jobTransactionProvider);
    jobProcess.getProcess().registerListener(bundleListener, RegisterResourceBundleEvent.class);
    jobProcess.registerListener(bundleListener, JobStateChangeEvent.class);

    // Prep stages to do resource bundle-ish things
    jobProcess.getProcess().accept(new StageResourceBundleVisitor(jobProcess.getProcess().getEventDispatcher()));
  }

  /**
   * ResourceBundle-specific StageContextVisitor. Sets up the platform-specific ResourceBundleFactory implementation.
   */
  private class StageResourceBundleVisitor implements StageContextVisitor {

    private ProductEventRuntimePublisher dispatcher;

    StageResourceBundleVisitor(ProductEventRuntimePublisher dispatcher) {
      this.dispatcher = dispatcher;
    }

    @Override
    public void visit(ServerStageContext context) throws Exception {
      ResourceBundleFactoryImpl bundleFactory = new ResourceBundleFactoryImpl(context, dispatcher, tmpDir);
      context.registerInterface(ResourceBundleFactory.class, bundleFactory);
    }
  }
}
