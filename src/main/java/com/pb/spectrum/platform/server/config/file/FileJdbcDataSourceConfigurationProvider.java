/*
 * Serves JDBC connections and drivers by rereading the datasources and drivers folders of the
 * definitions directory on every call, and finds a connection by name by scanning that same
 * listing. getDownloadInfo turns a driver's URLs into a map from URL to local file name. It pairs
 * that map with this node's configuration address and port from the cluster info, which is a fresh
 * ClusterInfo until the setter replaces it. maxItems is only stored and handed back.
 */
package com.pb.spectrum.platform.server.config.file;

import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverURL;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDriverDownload;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JDBC connections from &lt;definitions&gt;/datasources/*.xml and JDBC drivers from &lt;definitions&gt;/drivers/*.xml
 * (see {@link ConnectionFolder}). This node is the configuration node: a driver's download names this node, so
 * the runtime deploys it in place from its driver URLs.
 */
public class FileJdbcDataSourceConfigurationProvider implements JdbcDataSourceConfigurationProvider
{
	private File definitionsDir;
	/**
	 * Limit reported by getMaxItems unless the setter changes it; nothing in this class applies
	 * it.
	 */
	private int maxItems = 2000;
	private ClusterInfo clusterInfo = new ClusterInfo();

	public void setDefinitionsDir(File definitionsDir)
	{
		this.definitionsDir = definitionsDir;
	}

	public void setMaxItems(int maxItems)
	{
		this.maxItems = maxItems;
	}

	public void setClusterInfo(ClusterInfo clusterInfo)
	{
		this.clusterInfo = clusterInfo;
	}

	@Override
	public DataSourceConnection getConnectionByName(String name) throws DataSourceConfigurationException
	{
		for (DataSourceConnection connection : listConnections())
		{
			// Nameless connections are skipped and the name must match exactly; when nothing
			// matches, the exception names the datasources folder that was searched.
			if (connection.getName() != null && connection.getName().equals(name))
			{
				return connection;
			}
		}
		throw new DataSourceConfigurationException("JDBC connection [" + name + "] is not defined in "
				+ new File(definitionsDir, ConnectionFolder.DATA_SOURCES));
	}

	@Override
	public Collection<DataSourceConnection> listConnections()
	{
		return ConnectionFolder.readAll(definitionsDir, ConnectionFolder.DATA_SOURCES, DataSourceConnection.class);
	}

	@Override
	public List<DataSourceDriver> listDataSourceDrivers()
	{
		return ConnectionFolder.readAll(definitionsDir, ConnectionFolder.DRIVERS, DataSourceDriver.class);
	}

	@Override
	public JdbcDriverDownload getDownloadInfo(DataSourceDriver dataSourceDriver) throws DataSourceConfigurationException
	{
		if (dataSourceDriver == null)
		{
			throw new DataSourceConfigurationException("No driver given");
		}
		// Insertion order keeps the files in the driver's URL order; a URL listed twice ends up as
		// one entry.
		Map<String, String> files = new LinkedHashMap<>();
		for (DataSourceDriverURL url : dataSourceDriver.getDriverURLs())
		{
			String path = url.getURL();
			// The file name is everything after the last slash, e.g. lib/driver.jar gives
			// driver.jar; a URL with no slash is kept whole, and one ending in a slash gives an
			// empty name.
			files.put(path, path.substring(path.lastIndexOf('/') + 1));
		}
		return new JdbcDriverDownload(dataSourceDriver, clusterInfo.getConfigurationAddress(),
				clusterInfo.getConfigurationPort(), files);
	}

	@Override
	public int getMaxItems()
	{
		return maxItems;
	}
}
