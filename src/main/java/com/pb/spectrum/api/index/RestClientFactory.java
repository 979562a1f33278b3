/*
 * Interface with no methods; it only gives implementations a common type.
 */
package com.pb.spectrum.api.index;

public interface RestClientFactory
{
}
