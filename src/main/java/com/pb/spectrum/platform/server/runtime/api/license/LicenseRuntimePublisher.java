/*
 * A runtime publisher type for licenses that declares no methods.
 */
package com.pb.spectrum.platform.server.runtime.api.license;

public interface LicenseRuntimePublisher
{
}
