/*
 * Interface with no methods; it only gives implementations a common type.
 */
package com.pb.spectrum.api.metadata.connection;

public interface ResourceConnectionFactoryExtension
{
}
