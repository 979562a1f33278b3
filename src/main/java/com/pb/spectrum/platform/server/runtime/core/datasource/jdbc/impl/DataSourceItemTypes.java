package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

/*
 * Constants for DataSource item types returned from a data source browser.
 */
public interface DataSourceItemTypes {
	static final int TYPE_TABLE = 0;
	static final int TYPE_VIEW = 1;
	static final int TYPE_PROCEDURE = 2;
	static final int TYPE_SCHEMA = 3;
	static final int TYPE_FOLDER = 4;
	
	static final int ACCESS_READ = 0;
	static final int ACCESS_WRITE = 1;
	
}
