/*
 * Declares no methods, so an implementation must provide nothing.
 */
package com.pb.spectrum.platform.server.runtime.api.fileserver;

public interface FileServerRuntimeProvider
{
}
