/*
 * Unchecked licence exception built from either a message or a cause.
 */
package com.pb.spectrum.platform.server.runtime.core.license;

public class LicenseException extends RuntimeException
{
    public LicenseException( String message )
    {
        super( message );
    }

    public LicenseException( Throwable cause )
    {
        super( cause );
    }
}
