/*
 * Connection that lists a source's entities and returns their metadata, and must be closed when
 * done.
 */
package com.pb.spectrum.api.metadata.connection.metadataconnection;

import com.pb.spectrum.api.metadata.connection.ResourceConnection;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.model.EntityInfo;
import com.pb.spectrum.api.metadata.model.entity.EntityItem;

import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;

public interface MetaDataConnection extends ResourceConnection
{
	List<EntityInfo> getEntitySchema() throws ResourceConnectionException;

	/**
	 * Keys are EntityInfo values, which compare by schema and name, so a caller can look up
	 * results with new EntityInfo objects equal to the ones it passed.
	 */
	Map<EntityInfo, EntityItem> getEntityMetadata(List<EntityInfo> entities) throws ResourceConnectionException;

	/**
	 * Fails with javax.resource.ResourceException rather than ResourceConnectionException.
	 */
	void close() throws ResourceException;
}
