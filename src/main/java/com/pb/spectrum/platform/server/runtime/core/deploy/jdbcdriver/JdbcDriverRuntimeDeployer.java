/*
 * Registers JDBC drivers found at a deployment URL with the runtime data source manager, and
 * unregisters them again by URL. Deploy reads driver info for the URL and records which driver
 * names that URL supplied in a shared synchronized map. It then converts each discovered driver to
 * its config form, optionally taking its name, template and ID from a metadata properties file,
 * and registers it. Undeploy looks up the names recorded for the URL and unregisters each one. The
 * runtime manager must be set before either call.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.jdbcdriver;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.deploy.car.CARVerifier;
import com.pb.spectrum.platform.server.common.jdbcdriverutil.DeployedDataSourceDriver;
import com.pb.spectrum.platform.server.common.jdbcdriverutil.DriverInfo;
import com.pb.spectrum.platform.server.common.jdbcdriverutil.JdbcDriverDeployerUtil;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcConverterUtils;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeManager;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcDriverRuntimeDeployer extends AbstractDeployer {

    private static Logger deployerLog = LoggerFactory.getLogger(JdbcDriverRuntimeDeployer.class);
    
    private JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager;
    /**
     * Keyed by archive URL; deploy's putAll replaces any earlier entry for the same URL, and
     * undeploy removes it.
     */
    private Map<URL, Set<String>> deployedDrivers = Collections.synchronizedMap(new HashMap<URL, Set<String>>());

    public void setJdbcDataSourceRuntimeManager(JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager) {
        this.jdbcDataSourceRuntimeManager = jdbcDataSourceRuntimeManager;
    }

    @Override
    public boolean accepts(URL url) {
        return JdbcDriverDeployerUtil.accepts(url, "jdbc");
    }

    @SystemMethod
    public void deploy(URL url) throws DeploymentException {
        try {
            DriverInfo driverInfo = JdbcDriverDeployerUtil.getDriverInfo(url);
            // Names are recorded before any driver is registered, so if the loop fails partway,
            // undeploy still sees this URL's names.
            deployedDrivers.putAll(driverInfo.getDeployedDrivers());
            for (DeployedDataSourceDriver deployedDataSourceDriver : driverInfo.getDataSourceDrivers()) {
                DataSourceDriver dataSourceDriver = (JdbcConverterUtils.convertToConfig(deployedDataSourceDriver));
                // With a metadata file, DriverName is required, while missing ConnectionTemplate
                // or ID are set as null.
                if (driverInfo.getJdbcDriverMetadataFileUrl() != null) {
                    String path = CARVerifier.toFile(driverInfo.getJdbcDriverMetadataFileUrl()).getAbsolutePath();
                    Properties prop = JdbcDriverDeployerUtil.getDriverProperties(path);
                    if (prop == null) {
                        throw new DeploymentException(String.format("Unable to deploy Jdbc driver: %s",dataSourceDriver.getName()));
                    }
                    String driverName = prop.getProperty("DriverName");
                    if (driverName == null) {
                        throw new DeploymentException("Unable to deploy Jdbc Driver. Property not found");
                    }
                    dataSourceDriver.setName(driverName);
                    dataSourceDriver.setConnectionStringTemplate(prop.getProperty("ConnectionTemplate"));
                    dataSourceDriver.setId(prop.getProperty("ID"));
                }
                jdbcDataSourceRuntimeManager.deployDriver(dataSourceDriver);
            }
        } 
        catch (Exception e) {
            // Every failure, including the DeploymentExceptions thrown above, reaches the caller
            // wrapped in a new DeploymentException.
            throw new DeploymentException(e);
        }
    }

    public void undeploy(URL url) throws DeploymentException {
        Set<String> drivers = deployedDrivers.get(url);
        // A URL that was never deployed or was already undeployed has no entry, so the call does
        // nothing.
        if ( drivers != null ) {
            for ( String driver : drivers ) {
                jdbcDataSourceRuntimeManager.undeployDriver(driver);
                deployerLog.info("Undeployed JDBC driver:  " + driver);
            }   
            deployedDrivers.remove(url);
        }
    }

    @Override
    protected void undeployAll() throws DeploymentException {
    }
}
