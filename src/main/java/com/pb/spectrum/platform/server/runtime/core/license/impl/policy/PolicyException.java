package com.pb.spectrum.platform.server.runtime.core.license.impl.policy;

import com.pb.spectrum.platform.server.runtime.core.license.LicenseRuntimeException;

/**
 * Exception thrown when a license compliance error occurs.
 *
 */
public class PolicyException  extends LicenseRuntimeException
{
	 
    /**
     * Constructs a PolicyException with a detailed message.
     *
     */
    public PolicyException(String message) {
        super(message);
    }
	 
    /**
     * Constructs a PolicyException wrapping another Exception.
     *
     */
    public PolicyException(Throwable t) {
        super(t);
    }
    
    /**
     * Creates a new PolicyException with the specified detail message and cause.
     */
    private PolicyException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
