package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;

import java.util.Set;

public interface DataSourceBrowser {

	/*
	 * Validates that path and name are valid with respect to this type of data source browser instance. 
	 * If they are then a set of objects is returned where those objects are readable by the caller that
	 * exist within the given path.
	 * 
	 * If the path/name fail basic validation then exception is thrown. If path and name are valid but no
	 * entities exist then an empty set is returned.
	 * 
	 * Note that folders (if necessary for the underlying datasource) are not returned in this set. Only objects
	 * that represent things that can be read from should be returned. 
	 */
	Set<DataSourceItem> browseForRead(JdbcDataSourceConnection connect, String path, String name) throws DataSourceRuntimeException;
	
	/*
	 * Validates that path and name are valid with respect to this type of data source browser instance. 
	 * If they are then a set of objects is returned where those objects are reachable/exist with respect to
	 * the given path.
	 * 
	 * If the path/name fail basic validation then exception is thrown. If path and name are valid but no
	 * entities exist then an empty set is returned.
	 */
	Set<DataSourceItem> browseForWrite(JdbcDataSourceConnection connect, String path, String name) throws DataSourceRuntimeException;
	
	public DataSourceEntity loadEntityMetadata(JdbcDataSourceConnection connect, String entityName) throws DataSourceRuntimeException;
	
	boolean accepts(JdbcDataSourceConnection connection) throws DataSourceRuntimeException;
}
