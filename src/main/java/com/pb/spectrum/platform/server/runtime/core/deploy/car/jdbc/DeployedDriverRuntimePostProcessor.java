/*
 * Registers each DeployedJdbcDriver bean in a Spring context with the JDBC runtime manager once
 * the bean is initialized, and undeploys it by name when the bean is destroyed. On initialization,
 * the bean's driver paths are expanded against system and module properties and turned into file
 * URLs. Its parameters are mapped, and everything is packed into a registration that is converted
 * to a config driver and deployed. Missing files and runtime-manager errors are logged and the
 * bean is still returned, so context startup goes on.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.jdbc;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.api.datasource.DeployedJdbcDriver;
import com.pb.spectrum.common.spring.PropertyParser;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverURL;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcConverterUtils;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverParameter;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDriverRegistration;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

public class DeployedDriverRuntimePostProcessor implements DestructionAwareBeanPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(DeployedDriverRuntimePostProcessor.class);

    /**
     * Passed into every registration together with the driver file URLs.
     */
    private ClassLoader classLoader;

    private JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager;

    private ModuleInfo moduleInfo;

    public DeployedDriverRuntimePostProcessor(ClassLoader classLoader, JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager,
            ModuleInfo moduleInfo) {

        this.classLoader = classLoader;
        this.jdbcDataSourceRuntimeManager = jdbcDataSourceRuntimeManager;
        this.moduleInfo = moduleInfo;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {

        // Beans of any other type pass through unchanged.
        if (bean instanceof DeployedJdbcDriver) {
            DeployedJdbcDriver deployedDriver = (DeployedJdbcDriver) bean;
            try {
                String name = deployedDriver.getName();
                String connectionStringTemplate = deployedDriver.getConnectionStringTemplate();
                String jdbcDriverClassName = deployedDriver.getJdbcDriverClassName();
                String storedProcedureClassName = deployedDriver.getStoredProcedureClassName();
                List<DataSourceDriverURL> dataSourceDriverURLs = new ArrayList<DataSourceDriverURL>();

                // A null or empty path list leaves the URL list empty, and the driver is still
                // registered.
                if(deployedDriver.getDriverPaths() != null && deployedDriver.getDriverPaths().size() > 0){
                    Properties props = new Properties();
                    props.putAll(System.getProperties());
        
                    // Module properties are added after the system properties, so on a duplicate
                    // key the module's value wins.
                    props.putAll(moduleInfo.getSystemProperties());
                    
                    for (String path : deployedDriver.getDriverPaths()) {
                        // Each path is expanded with PropertyParser against the merged properties
                        // before it is checked on disk.
                        String convertedPath = PropertyParser.parseValue(path, props);
                        File file = new File(convertedPath);
                        // One missing file aborts the whole driver. The exception is caught below,
                        // so nothing is deployed with a partial URL list.
                        if(!file.exists()){
                            throw new IllegalArgumentException("Specified JDBC driver file does not exist: " + file.getAbsolutePath());
                        }
                        DataSourceDriverURL driverUrl = new DataSourceDriverURL(file.toURI().toString());
                        dataSourceDriverURLs.add(driverUrl);
                    }
                }

                // A NullPointerException from a null parameter list is not among the caught types
                // and would leave this method.
                List<JdbcDriverParameter> params = deployedDriver.getParameters()
                        .stream()
                        .map(param -> new JdbcDriverParameter(param.getName(), param.getToken())) 
                        .collect(Collectors.toList());
                
                // The Spring bean name and the driver's display name are passed separately.
                JdbcDriverRegistration registration = new JdbcDriverRegistration(beanName, name, null, jdbcDriverClassName, connectionStringTemplate,
                    true, false, params, storedProcedureClassName, dataSourceDriverURLs, classLoader);
                
                DataSourceDriver dataSourceDriver = JdbcConverterUtils.convertToConfig(registration);
                jdbcDataSourceRuntimeManager.deployDriver(dataSourceDriver);
                logger.info("Deployed JDBC Driver: {}", name);
            } catch (DataSourceRuntimeException | IllegalArgumentException e) {
                logger.error("Unable to deploy JDBC Driver " + deployedDriver.getName() + ": " + e.getMessage());
            }
        }

        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        // The cast relies on requiresDestruction admitting only DeployedJdbcDriver beans. Undeploy
        // is keyed by getName and is attempted even if the deploy had failed and was only logged.
        DeployedJdbcDriver deployedDriver = (DeployedJdbcDriver) bean;
        jdbcDataSourceRuntimeManager.undeployDriver(deployedDriver.getName());
    }

    @Override
    public boolean requiresDestruction(Object bean) {
        // Spring calls postProcessBeforeDestruction only for beans that pass this check.
        return bean instanceof DeployedJdbcDriver;
    }
}
