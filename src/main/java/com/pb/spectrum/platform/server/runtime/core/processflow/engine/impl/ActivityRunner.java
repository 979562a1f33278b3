package com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl;

import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.Activity;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ActivityProgressListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A runnable wrapper for an activity that reports its progress to a listener.
 */
@SecuredRunnable
public class ActivityRunner implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(ActivityRunner.class);

    private ActivityProgressListener progressListener;
    private Activity activity;

    private boolean started = false;

    /**
     * Constructor.
     * 
     * @param activity
     *            The activity being wrapped.
     */
    public ActivityRunner(Activity activity) {
        this.activity = activity;
    }

    /**
     * Set the progress listener.
     */
    public void setProgressListener(ActivityProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Run method from Runnable.
     * 
     * All exceptions are caught. If an exception occurs, it is passed to the progress listener
     * and not rethrown.
     */
    public void run() {
        if (this.progressListener == null) {
            this.progressListener = new LoggingActivityProgressListener();
        }
        this.started = true;
        try {

            this.progressListener.activityStarted();
            this.activity.start();
            this.progressListener.activityFinished();

        } catch (Exception e) {
            this.progressListener.exceptionThrown(e);
        }
    }

    /**
     * Accessor for the Activity.
     */
    public Activity getActivity() {
        return this.activity;
    }

    /**
     * Stop this activity, if it has been started.
     */
    public void stop() {
        if (this.started) {
            this.activity.stop();
        }
    }

    private class LoggingActivityProgressListener implements ActivityProgressListener {

        /**
         * {@inheritDoc}
         */
        public void activityFinished() {
            logger.debug("Activity {} finished", activity.getLabel());
        }

        /**
         * {@inheritDoc}
         */
        public void activityStarted() {
            logger.debug("Activity {} started", activity.getLabel());
        }

        /**
         * {@inheritDoc}
         */
        public void exceptionThrown(Exception e) {
            logger.debug("Activity {} threw exception", activity.getLabel());
            logger.debug("Exception", e);
        }

    }
}
