package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.api.remoting.download.RemoteFileDownloader;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.common.jdbcdriverutil.JdbcDriverDeployerUtil;
import com.pb.spectrum.platform.server.common.jdbcdriverutil.JdbcDriverException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDriverDownload;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcRuntimeDownloadProvider;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeManager;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component responsible for managing downloads of jdbc driver on runtime node.
 * <p>Swap between download or auto deploy strategy will be done based on driver provided
 *
 */
public class JdbcRuntimeDownloadManagerImpl implements JdbcRuntimeDownloadProvider {

    private RemoteFileDownloader fileDownloader;

    private JdbcDriverRuntimeManager jdbcDriverRuntimeManager;

    private final static Logger logger = LoggerFactory.getLogger(JdbcRuntimeDownloadManagerImpl.class);

    private File importLocation;

    private ClusterInfo clusterInfo;

    private JdbcDataSourceConfigurationProvider jdbcDataSourceConfigProvider;

    private JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager;

    //  ------------------> wiring

    /**
     * Sets the jdbc data source runtime manager
     *
     * @param jdbcDataSourceRuntimeManager data source runtime service.
     */
    public void setJdbcDataSourceRuntimeManager(JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager) {
        this.jdbcDataSourceRuntimeManager = jdbcDataSourceRuntimeManager;
    }

    /**
     * Set the jdbc data source config provider. Used for lookup of driver config
     *
     * @param jdbcDataSourceConfigProvider data source config provider.
     */
    public void setJdbcDataSourceConfigProvider(JdbcDataSourceConfigurationProvider jdbcDataSourceConfigProvider) {
        this.jdbcDataSourceConfigProvider = jdbcDataSourceConfigProvider;
    }

    /**
     * Sets the cluster information of this runtime node.
     *
     * @param clusterInfo host and id information.
     */
    public void setClusterInfo(ClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }

    /**
     * Sets the import location. This is where driver are downloaded to on local node.
     *
     * @param importLocation import location pointed to a folder.
     */
    public void setImportLocation(File importLocation) {
        this.importLocation = importLocation;
    }

    /**
     * Sets the remote file downloader, used to actually download the file from configuration node.
     *
     * @param fileDownloader downloads a file from a configuration node.
     */
    public void setFileDownloader(RemoteFileDownloader fileDownloader) {
        this.fileDownloader = fileDownloader;
    }

    /**
     * Sets the jdbc driver runtime manager.
     *
     * @param jdbcDriverRuntimeManager runtime manager.
     */
    public void setJdbcDriverRuntimeManager(JdbcDriverRuntimeManager jdbcDriverRuntimeManager) {
        this.jdbcDriverRuntimeManager = jdbcDriverRuntimeManager;
    }

    /**
     * At startup, only drivers whose .jdbc folder is missing under the import location are fetched
     * and deployed.
     */
    @SystemMethod
    public void start() {
        List<DataSourceDriver> dataSourceDriverList = jdbcDataSourceConfigProvider.listDataSourceDrivers();
        for (DataSourceDriver dataSourceDriver : dataSourceDriverList) {
            if (isDownloadRequired(dataSourceDriver)) {
                try {

                    JdbcDriverDownload jdbcDriverDownload = jdbcDataSourceConfigProvider.getDownloadInfo(dataSourceDriver);
                    deployDriver(jdbcDriverDownload);

                } catch (DataSourceConfigurationException | JdbcDriverException e) {
                    // A failure is logged for that driver and the loop goes on, so one bad driver
                    // does not stop the others from being configured.
                    logger.error(String.format("Unable to configure jdbc driver: %s on runtime node", dataSourceDriver.getName()));
                }
            }
        }
    }

    /**
     * Checks whether download is required or not. If folder already exist then there is no download required.
     *
     * @param dataSourceDriver to be downloaded and registered on runtime node.
     * @return true if download needed.
     */
    private boolean isDownloadRequired(DataSourceDriver dataSourceDriver) {
        String path = getDownloadedDriverFolderPath(dataSourceDriver);
        File directory = new File(path);
        return !directory.exists();
    }

    /**
     * This method downloads the jdbc driver resources and deploys them on runtime node.
     *
     * @param jdbcDriverDownload holds information on files to be downloaded.
     */
    @SystemMethod
    public void downloadJdbcDriver(JdbcDriverDownload jdbcDriverDownload) throws JdbcDriverException {

        logger.debug("Download jdbc driver: {}", jdbcDriverDownload);
        // If the .jdbc folder already exists the call does nothing, so repeating it for the same
        // driver is harmless.
        if (isDownloadRequired(jdbcDriverDownload.getDataSourceDriver())) {
            logger.debug("Deploying jdbc driver: {}", jdbcDriverDownload);
            deployDriver(jdbcDriverDownload);
        }
    }


    /**
     * Removes jdbc driver on runtime node and cleans it up.
     *
     * @param jdbcDriverDownload with driver information for removal.
     */
    @SystemMethod
    public void deleteJdbcDriver(JdbcDriverDownload jdbcDriverDownload) {
        DataSourceDriver dataSourceDriver = jdbcDriverDownload.getDataSourceDriver();

        // The non-auto-deployed, same-address case has no downloaded folder, so it is undeployed
        // by name. Only the address is compared here, not the port.
        if (!dataSourceDriver.isAutoDeployed() &&
                (jdbcDriverDownload.getConfigurationAddress().compareTo(clusterInfo.getConfigurationAddress()) == 0)) {

            jdbcDataSourceRuntimeManager.undeployDriver(dataSourceDriver.getName());
        } else {

            File file = new File(getDownloadedDriverFolderPath(dataSourceDriver));
            // deleteQuietly also returns false when the folder does not exist. A failed delete is
            // only logged and never thrown.
            boolean isFileDeleted = FileUtils.deleteQuietly(file);
            if (!isFileDeleted){
                logger.info(String.format("Unable to delete jdbc driver file for driver: %s on runtime node",
                        jdbcDriverDownload.getDataSourceDriver().getName()));
            }
        }
    }

    private String getDownloadedDriverFolderPath(DataSourceDriver dataSourceDriver) {
        // Resolves to <importLocation>/<id>.jdbc. This name must match the rename target in
        // deployDriver, or every driver will look missing and be downloaded again.
        return importLocation.getAbsolutePath().concat("/" + dataSourceDriver.getId() + ".jdbc");
    }

    /**
     * Check if auto deploy is available then ignore download method and fallback to auto deploy.
     * If download method exist then download available resources and deploy on runtime node.
     *
     * @param jdbcDriverDownload to be downloaded and deployed.
     * @throws JdbcDriverException if there is an exception during download or deployment of driver.
     */
    private void deployDriver(JdbcDriverDownload jdbcDriverDownload) throws JdbcDriverException {

        DataSourceDriver dataSourceDriver = jdbcDriverDownload.getDataSourceDriver();
        try {


            // A driver that is not auto deployed, on a node whose configuration address and port
            // match the download's, is deployed directly without copying any files. Every other
            // driver is downloaded into the import location.
            if (!dataSourceDriver.isAutoDeployed() &&
                    jdbcDriverDownload.compareConfigurationAddress(clusterInfo.getConfigurationAddress(), clusterInfo.getConfigurationPort())) {

                // The driver is deployed only if the runtime manager does not already know it by
                // name, so repeated starts do not deploy it twice.
                if (!jdbcDriverRuntimeManager.isExisting(dataSourceDriver.getName())) {
                    jdbcDataSourceRuntimeManager.deployDriver(dataSourceDriver);
                }
            } else {
                long start = System.currentTimeMillis();
                String path = importLocation.getAbsolutePath().concat("/" + jdbcDriverDownload.getDataSourceDriver().getId());
                for (String url : jdbcDriverDownload.getDriverUrls()) {
                    // Each URL is saved under the file name mapped to it for this download.
                    String fileName = jdbcDriverDownload.getDriverUrlsToFileMap().get(url);
                    logger.debug("---> {} <> {} <-> {}", url, path, fileName);
                    File downloadedFile = fileDownloader.downloadFile(url, path, fileName);
                    // A null result counts as a failed download. The remaining URLs are skipped
                    // and the folder keeps no suffix.
                    if (downloadedFile == null) {
                        throw new JdbcDriverException("Unable to download driver: " + dataSourceDriver.getName());
                    }
                    logger.info(String.format("Downloaded Jdbc Driver file: %s for driver name: %s", fileName, dataSourceDriver.getName()));
                }

                //Generate property file
                String propertyFilePath = new StringBuilder().append(path).append("/").append("driver-metdata.properties").toString();
                JdbcDriverDeployerUtil.generateDriverPropertyFile(dataSourceDriver.getName(), dataSourceDriver.getId(), dataSourceDriver.getConnectionStringTemplate(), propertyFilePath);

                // The logged duration covers downloads and the property file, but not the rename
                // or the deploy.
                long finished = System.currentTimeMillis();

                File jdbcDriverFolder = new File(path);
                // The folder gets its ".jdbc" suffix only after every file and the property file
                // are written. isDownloadRequired looks only for the suffixed folder, so a
                // download that fails partway leaves an unsuffixed folder and is retried on the
                // next start or download call. For example, id 42 is written into
                // <importLocation>/42 and then renamed to <importLocation>/42.jdbc.
                boolean isRenamed = jdbcDriverFolder.renameTo(new File(path + ".jdbc"));

                if (!isRenamed) {
                    throw new JdbcDriverException("Unable to download driver: " + dataSourceDriver.getName());
                }


                // The deploy runs only after the folder has its final .jdbc name.
                jdbcDataSourceRuntimeManager.deployDriver(dataSourceDriver);
                logger.info(String.format("Downloaded driver: %s in  %d ms", dataSourceDriver.getName(), finished - start));
            }
        } catch (Exception e) {
            // Every failure in this method, including the JdbcDriverExceptions thrown above,
            // reaches the caller wrapped in a new JdbcDriverException.
            throw new JdbcDriverException(e);
        }

    }
}
