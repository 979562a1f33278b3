/*
 * Drives JDBC driver deployment and data-source use through a test server. Before the server
 * starts, the test writes definitions for two Derby data sources and one resource connection. Shop
 * creates its database, and Missing points at a folder that does not exist. After start, a Derby
 * driver folder is moved into deploy, and the test polls the driver manager until the driver
 * appears. With the driver in place it writes and reads rows, tests connections and browses
 * metadata, then deletes the folder and polls until the driver is gone. Last, a module that
 * carries an H2 driver bean is deployed and removed twice, and the second pass reads what the
 * first pass created.
 */
package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.runtime.api.connection.ResourceConnectionRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcField;
import com.pb.spectrum.platform.server.runtime.core.connection.impl.ResourceConnectionRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * JDBC: the Derby driver dropped into the deploy folder as derby.jdbc is deployed; defined connections are tested;
 * a stage-like caller gets a DataSource and reads rows; browsing lists schemas, tables and columns; removing the
 * driver folder undeploys it. A module's own driver (H2, a DeployedJdbcDriver bean) is deployed with the module;
 * undeployed and deployed again, its database opens again (the old driver's pools are closed).
 */
class JdbcDataSourceTest
{
	/**
	 * This version names the Derby jar files. derbyJar looks for them on the class path and then
	 * in the Maven repository.
	 */
	private static final String DERBY_VERSION = "10.16.1.1";

	@TempDir
	Path home;

	@Test
	void deploysDriverTestsConnectionsReadsAndBrowses() throws Exception
	{
		// Backslashes become forward slashes before the path goes into the XML definitions and the
		// Derby connection string.
		String db = home.resolve("db").toString().replace('\\', '/');
		// Sends Derby's own log file into the temporary home.
		System.setProperty("derby.stream.error.file", home.resolve("derby.log").toString());
		// The Derby attribute ;create=true makes the database at db on the first connection.
		define("datasources/Shop.xml", dataSource("Shop", db + ";create=true"));
		// Missing has no create attribute and its nodb folder never exists, so connecting to it
		// fails.
		define("datasources/Missing.xml", dataSource("Missing", home.resolve("nodb").toString().replace('\\', '/')));
		define("connections/ShopConnection.xml", "<resourceConnectionDefinition><name>ShopConnection</name>"
				+ "<connectionFactoryClass>Platform.JdbcDataSourceResourceConnectionFactory</connectionFactoryClass>"
				+ "<connectionType>Derby</connectionType><options><option name=\"database\">" + db + "</option></options>"
				+ "</resourceConnectionDefinition>");

		ConfigurableApplicationContext context = TestServer.start(home);
		try
		{
			JdbcDriverRuntimeManager drivers = context.getBean("jdbcDriverRuntimeManager", JdbcDriverRuntimeManager.class);
			JdbcDataSourceRuntimeManager runtime = context.getBean("jdbcDataSourceRuntimeManager", JdbcDataSourceRuntimeManager.class);
			// The driver folder goes in after start, and deployment happens some time later, so
			// the test polls isExisting until Derby is known.
			File driverFolder = deployDerby(home.resolve("deploy").toFile());
			TestServer.waitFor(() -> drivers.isExisting("Derby"), 20000, 100, "timed out");

			// a stage-like caller creates and reads a table
			DataSource dataSource = context.getBean("dataSourceFactory", DataSourceFactory.class).createDataSource("Shop", null);
			try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement())
			{
				statement.execute("CREATE SCHEMA SHOP");
				statement.execute("CREATE TABLE SHOP.ITEMS (ID INT PRIMARY KEY, NAME VARCHAR(20))");
				statement.execute("INSERT INTO SHOP.ITEMS VALUES (1, 'apple'), (2, 'pear')");
				List<String> names = new ArrayList<>();
				try (ResultSet rows = statement.executeQuery("SELECT NAME FROM SHOP.ITEMS ORDER BY ID"))
				{
					while (rows.next())
					{
						names.add(rows.getString(1));
					}
				}
				// ORDER BY ID fixes the row order, so the list comparison is exact.
				assertEquals(List.of("apple", "pear"), names);
			}

			// connections tested
			assertTrue(runtime.testConnection(runtime.getConnection("Shop")));
			// Missing's database was never created; the assertion expects a
			// DataSourceRuntimeException whose message contains "not found".
			DataSourceRuntimeException bad = assertThrows(DataSourceRuntimeException.class,
					() -> runtime.testConnection(runtime.getConnection("Missing")));
			assertTrue(bad.getMessage().contains("not found"), bad.getMessage());
			ResourceConnectionRuntimeManagerImpl resources = context.getBean("resourceConnectionRuntimeManager", ResourceConnectionRuntimeManagerImpl.class);
			// The type pairs the factory class and the connectionType Derby written in
			// ShopConnection.xml; testConnection finds the definition by that type and its name.
			ResourceConnectionType derbyType = new ResourceConnectionType("Platform.JdbcDataSourceResourceConnectionFactory", "Derby");
			assertTrue(resources.testConnection(derbyType, "ShopConnection"));
			assertThrows(ResourceConnectionRuntimeException.class, () -> resources.testConnection(derbyType, "NoSuchConnection"));

			// browsing
			JdbcDataSourceConnection shop = runtime.getConnection("Shop");
			// Item paths have the form /schema/TABLE/table. The root also lists Derby's own
			// schemas, so the test checks only that SHOP is among them.
			assertTrue(names(runtime.findDataSourceItems(shop, "/", null, 0)).contains("SHOP"));
			assertEquals(Set.of("ITEMS"), names(runtime.findDataSourceItems(shop, "/SHOP/TABLE", null, 0)));
			// Columns come back in table order, ID then NAME, and ID carries the primary-key flag
			// from the CREATE TABLE.
			List<JdbcField> columns = runtime.getEntityMetadata(shop, "/SHOP/TABLE/ITEMS").getFields();
			assertEquals(List.of("ID", "NAME"), columns.stream().map(JdbcField::getName).collect(Collectors.toList()));
			assertTrue(columns.get(0).isPrimaryKey());

			// Deleting the deployed folder is what undeploys the driver; the next line polls until
			// Derby is gone.
			FileUtils.deleteDirectory(driverFolder);
			TestServer.waitFor(() -> !drivers.isExisting("Derby"), 20000, 100, "timed out");
			// With no Derby driver, creating a data source for Shop must throw.
			assertThrows(RuntimeException.class,
					() -> context.getBean("dataSourceFactory", DataSourceFactory.class).createDataSource("Shop", null));

			// a module's own driver, deployed, undeployed and deployed again
			define("datasources/Notes.xml", "<dataSourceConnection><name>Notes</name><driverName>H2</driverName><options><entry>"
					+ "<key>database</key><value>" + home.resolve("h2db") + "</value></entry></options></dataSourceConnection>");
			// The module's Spring file declares a DeployedJdbcDriver named H2. Its jar path comes
			// from the h2.jar system property, and its template puts the Notes database path into
			// ${database}.
			Map<String, String> module = Map.of("CAR-INF/spring/h2.xml", TestServer.beans(
					"<bean class=\"com.pb.spectrum.api.datasource.DeployedJdbcDriver\"><property name=\"name\" value=\"H2\"/>"
							+ "<property name=\"jdbcDriverClassName\" value=\"org.h2.Driver\"/><property name=\"connectionStringTemplate\""
							+ " value=\"jdbc:h2:${database}\"/><property name=\"driverPaths\"><list><value>" + System.getProperty("h2.jar") + "</value></list></property></bean>"));
			// The first pass creates NOTES. The second pass selects from it after a full undeploy
			// and redeploy, so it only succeeds if the database opens again under the new driver
			// and still holds the table.
			for (String sql : new String[] { "CREATE TABLE NOTES AS SELECT 'kept' TEXT", "SELECT TEXT FROM NOTES" })
			{
				// deployModule returns the deployed module file; deleting it undeploys the module
				// and its driver.
				File car = TestServer.deployModule(home, "h2driver", module);
				TestServer.waitFor(() -> drivers.isExisting("H2"), 20000, 100, "timed out");
				try (Connection connection = context.getBean("dataSourceFactory", DataSourceFactory.class).createDataSource("Notes", null).getConnection();
						Statement statement = connection.createStatement())
				{
					statement.execute(sql);
				}
				FileUtils.deleteDirectory(car);
				// The next pass starts only once H2 is gone, so its deployment is a new one.
				TestServer.waitFor(() -> !drivers.isExisting("H2"), 20000, 100, "timed out");
			}
		}
		finally
		{
			context.close();
		}
	}

	private void define(String file, String xml) throws Exception
	{
		Path path = home.resolve("definitions").resolve(file);
		Files.createDirectories(path.getParent());
		Files.write(path, xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds a data-source definition on the Derby driver. The database option fills ${database}
	 * in the driver's connection template.
	 */
	private static String dataSource(String name, String database)
	{
		return "<dataSourceConnection><name>" + name + "</name><driverName>Derby</driverName><options><entry>"
				+ "<key>database</key><value>" + database + "</value></entry></options></dataSourceConnection>";
	}

	/**
	 * Reduces items to their names as a set; order is lost and duplicate names collapse.
	 */
	private static Set<String> names(Set<DataSourceItem> items)
	{
		return items.stream().map(DataSourceItem::getName).collect(Collectors.toSet());
	}

	/**
	 * Builds derby.jdbc (the Derby jars and the driver's metadata) beside the deploy folder, then moves it in.
	 */
	private static File deployDerby(File deployDir) throws Exception
	{
		// Staging sits beside deploy under the same parent. derby.jdbc appears in deploy only once
		// it holds both jars and the metadata.
		File staging = new File(deployDir.getParentFile(), "staging/derby.jdbc");
		for (String artifact : new String[] { "derby", "derbyshared" })
		{
			FileUtils.copyFileToDirectory(derbyJar(artifact), staging);
		}
		// DriverName matches the driverName in the definitions. For Shop, ${database} becomes
		// <home>/db;create=true, so the URL is jdbc:derby:<home>/db;create=true.
		Files.write(new File(staging, "driver-metadata.properties").toPath(),
				"DriverName=Derby\nID=derby\nConnectionTemplate=jdbc:derby:${database}\n".getBytes(StandardCharsets.UTF_8));
		File folder = new File(deployDir, "derby.jdbc");
		FileUtils.moveDirectory(staging, folder);
		return folder;
	}

	/**
	 * The Derby jar of the test class path, else of the local Maven repository.
	 */
	private static File derbyJar(String artifact) throws Exception
	{
		// For artifact derby this gives derby-10.16.1.1.jar.
		String jarName = artifact + "-" + DERBY_VERSION + ".jar";
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
		{
			// Requiring the separator before the name keeps a jar such as xderby-10.16.1.1.jar
			// from matching.
			if (entry.endsWith(File.separator + jarName))
			{
				return new File(entry);
			}
		}
		// Falls back to maven.repo.local, or to .m2/repository in the user's home when that
		// property is unset.
		String repository = System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository");
		File jar = new File(repository, "org/apache/derby/" + artifact + "/" + DERBY_VERSION + "/" + jarName);
		// Fails the test with the path it tried when the jar is not there.
		assertTrue(jar.isFile(), "Derby jar not found: " + jar);
		return jar;
	}
}
