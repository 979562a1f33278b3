package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.error;

import com.pb.spectrum.platform.server.common.api.SpectrumApplicationException;
import com.pb.spectrum.platform.server.runtime.core.license.LicenseException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default error logger for dataflow errors.
 */
public class DataflowErrorLogger {
    private static final Logger logger = LoggerFactory.getLogger(DataflowErrorLogger.class);

    /**
     * Constructor.
     */
    public DataflowErrorLogger() {
    }

    /**
     * Log the Dataflow error.
     *
     * @param dataflowError Encapsulation of the error properties to debug.
     */
    public void log(DataflowError dataflowError) {

        boolean logged = false;
        Throwable error = dataflowError.getError();
        if (    includesCause(error, LicenseException.class)
                || includesCause(error, com.g1.dcg.stage.LicenseException.class)) {
            //License errors are always logged at error level, message only
            logger.error(error.getMessage());
        } else if (loggableException(error)) {
            //Log error only if we want to see it
            logger.error("Exception in {} | {} | {}\n{}",
                    dataflowError.getDataflow(),
                    dataflowError.getThrower(),
                    dataflowError.getRunMode() + " mode",
                    dataflowError.getStackTrace());
            logged = true;
        }

        if (!logged) {
            logger.debug(dataflowError.toString(false));
        }
    }

    /**
     * Detect and filter out non-loggable exceptions.
     * @param t Throwable to inspect for a non-loggable type.
     * @return true if the exception is loggable, false if it is not.
     */
    private boolean loggableException(Throwable t) {
        boolean doNotLogException =
                   includesCause(t, SpectrumApplicationException.class)
                || includesCause(t, IOException.class);
        return !doNotLogException;
    }

    /**
     * Walks the cause chain of the throwable to detect whether an
     * exception at ANY level matches a type.
     *
     * @param t The throwable to inspect.
     * @param causeClass The class to search for.
     * @return <code>true</code> if the specified cause is found.
     */
    private boolean includesCause(final Throwable t, Class causeClass) {
        boolean result = false;

        boolean searchForParent = causeClass != null;
        Throwable parent = t;

        while(parent != null && searchForParent) {
            if(causeClass.isAssignableFrom(parent.getClass())) {
                result = true;
                break;
            } else {
                parent = parent.getCause();
            }
        }

        return result;
    }
}
