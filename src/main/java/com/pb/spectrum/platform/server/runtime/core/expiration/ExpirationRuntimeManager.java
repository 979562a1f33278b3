/*
 * Runtime-side expiration provider type that adds no members of its own.
 */
package com.pb.spectrum.platform.server.runtime.core.expiration;

import com.pb.spectrum.platform.server.runtime.api.expiration.ExpirationRuntimeProvider;

public interface ExpirationRuntimeManager extends ExpirationRuntimeProvider {

}
