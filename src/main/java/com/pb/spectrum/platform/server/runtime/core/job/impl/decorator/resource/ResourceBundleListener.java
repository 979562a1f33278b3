/*
 * Gathers the resource bundles a job registers while it runs. When the job reaches SUCCEEDED, it
 * hands the whole set to the JobTransactionProvider for that job ID. Bundle registrations and the
 * state change arrive as events on this one listener and share the bundle set.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.resource;

import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.core.job.event.JobStateChangeEvent;
import com.pb.spectrum.platform.server.runtime.core.job.resource.RegisterResourceBundleEvent;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ResourceBundleListener implements EventListener {
  private static Log log = LogFactory.getLog(ResourceBundleListener.class);
  /**
   * Keeps insertion order and drops duplicates by equals and hashCode.
   */
  private Set<ResourceBundle> bundles;
  private String jobId;
  private JobTransactionProvider jobTransactionProvider;

  ResourceBundleListener(String jobId, JobTransactionProvider jobTransactionProvider) {
    this.jobId = jobId;
    this.jobTransactionProvider = jobTransactionProvider;
    // thread-safe
    this.bundles = Collections.synchronizedSet(new LinkedHashSet<ResourceBundle>());
  }

  /**
   * Returns the live synchronized set, not a copy; anyone iterating it must synchronize on the
   * set.
   */
  Set<ResourceBundle> getBundles() {
    return bundles;
  }

  public void handleEvent(Event e) { // RegisterResourceBundleEvent or
                                     // JobStateChangeEvent
    if (e instanceof RegisterResourceBundleEvent) {
      // handle the event telling us that a bundle has been registered
      bundles.add((ResourceBundle) ((RegisterResourceBundleEvent) e).getBundle());
    } else if (e instanceof JobStateChangeEvent) {
      // handle the event telling us that the job state has changed
      JobStateChangeEvent jsce = (JobStateChangeEvent) e;
      // Bundles are sent only on SUCCEEDED; on failure or any other state the set is kept but not
      // registered here.
      if (JobProcessState.SUCCEEDED == jsce.getState()) {
        // we don't care about any other state
        try {
          jobTransactionProvider.registerResourceBundles(jobId, bundles);
        } catch (JobTransactionException e1) {
          if (log.isDebugEnabled()) {
            log.debug("Error registering Resource Bundles for job " + jobId, e1);
          }
          // The failure is rethrown wrapped in an unchecked exception, so it leaves handleEvent,
          // unlike the other listeners here, which only log.
          throw new SpectrumRuntimeException(e1);
        }
      }
    }
  }
}
