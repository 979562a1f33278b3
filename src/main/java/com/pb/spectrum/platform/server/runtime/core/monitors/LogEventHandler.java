/*
 * Writes events to the debug log using their toString form.
 */
package com.pb.spectrum.platform.server.runtime.core.monitors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogEventHandler
{
    private static Logger log = LoggerFactory.getLogger(LogEventHandler.class);

    public void logEvent(Object event)
    {
        // Skips building the event string when debug output is off.
        if (log.isDebugEnabled())
        {
            log.debug(event.toString());
        }
    }

}
