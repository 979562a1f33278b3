/*
 * Resource connection subtype adding no methods.
 */
package com.pb.spectrum.api.metadata.connection.metadataconnection;

import com.pb.spectrum.api.metadata.connection.ResourceConnection;

public interface FileServerResourceConnection extends ResourceConnection
{
}
