/*
 * Unchecked licence exception that can carry a message, a cause or both, so callers need not
 * declare it.
 */
package com.pb.spectrum.platform.server.runtime.core.license;

public class LicenseRuntimeException extends RuntimeException
{
    public LicenseRuntimeException( String message )
    {
        super( message );
    }

    public LicenseRuntimeException( Throwable cause )
    {
        super( cause );
    }

    public LicenseRuntimeException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
