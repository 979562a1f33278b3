/*
 * Picks the first registered DataSourceBrowser whose accepts check matches a given JDBC
 * connection; the browser list is filled in through a setter and is searched in order on each
 * lookup.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataSourceBrowserFactory {

	private List<DataSourceBrowser> browsers = Collections.synchronizedList(new ArrayList<>());
	
	
	public DataSourceBrowserFactory() {
		
	}
	
	/**
	 * Replaces the default synchronized list outright, so the injected list's order decides which
	 * browser wins when several accept the same connection.
	 */
	public void setBrowsers(List<DataSourceBrowser> browsers) {
		this.browsers = browsers;
	}

	/*
	 * Return an object that can browse for data given the connect object, otherwise an exception is 
	 * thrown.
	 */
	DataSourceBrowser getBrowser(JdbcDataSourceConnection connect) throws DataSourceRuntimeException {
		for (DataSourceBrowser dsb : browsers) {
			if (dsb.accepts(connect)) {
				return dsb;
			}
		}
		throw new IllegalArgumentException("Unknown datasource connection type: " + connect);

	}


}
