/*
 * Keeps an in-memory map from product data id to its extracted directory, filled at startup by
 * scanning the configured extraction locations and extended later by unzipping archives.
 * downloadIfNecessary looks up a configured download and skips it when matching metadata is
 * already registered. Otherwise it uses files already on disk or fetches them into the temporary
 * directory, then registers each zip. Each product's extraction directory comes from the
 * configuration, with the "platform" entry as the fallback. Removal takes an entry out of the map
 * first and then deletes its files under that directory.
 */
package com.pb.spectrum.platform.server.runtime.core.datamanager.impl;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.remoting.download.RemoteFileDownloader;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.CommonConfiguration;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataDir;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataException;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataLocator;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataMetadata;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataZip;
import com.pb.spectrum.platform.server.config.api.datamanager.ProductDataConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.datamanager.ProductDataDownload;
import com.pb.spectrum.platform.server.runtime.core.datamanager.ProductDataRuntimeManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductDataRuntimeManagerImpl implements ProductDataRuntimeManager
{

  /**
   * Logger reference.
   */
  private static final Logger logger = LoggerFactory.getLogger(ProductDataRuntimeManager.class);
  /**
   * Provider of the extraction locations and downloads of product data.
   */
  private ProductDataConfigurationProvider dataConfigurationProvider;
  /**
   * Map with the data id as key and directory as value.
   */
  private Map<String, ProductDataDir> registeredData = new HashMap<String, ProductDataDir>();
  /**
   * When true, performRegister deletes each source zip after unzipping it; the default of false
   * keeps the archives.
   */
  private boolean deleteData = false;
  /**
   * File Downloader
   */
  private RemoteFileDownloader fileDownloader;
  /**
   * Common Spectrum Server Configuration
   */
  private CommonConfiguration configuration;
  /**
   * Utility class for interrogating existing product data stores
   */
  private ProductDataLocator productDataLocator = new ProductDataLocator();

  /**
   * Sets the Data Configuration Provider.
   * <p/>
   *
   * @param dataProvider The Data Configuration Provider.
   * <p/>
   */
  public void setDataConfigurationProvider(ProductDataConfigurationProvider dataProvider)
  {
    this.dataConfigurationProvider = dataProvider;
  }

  /**
   * Set whether the data should be removed after expanding.
   * <p/>
   *
   * @param deleteData true to delete the zip file once it has been expanded
   */
  public void setDeleteData(boolean deleteData)
  {
    this.deleteData = deleteData;
  }

  public void setFileDownloader(RemoteFileDownloader remoteFileManager)
  {
    this.fileDownloader = remoteFileManager;
  }

  public void setConfiguration(CommonConfiguration configuration)
  {
    this.configuration = configuration;
  }

  /**
   * Needs setDataConfigurationProvider to have been called first, because it reads the extraction
   * locations from it. Each location is scanned in turn, and an id found again in a later location
   * replaces the earlier entry.
   */
  @SystemMethod
  public void initialize() throws Exception
  {
    Map<String, String> extractionLocations = dataConfigurationProvider.getExtractionLocations();
    for (String extractionDirectory : extractionLocations.values()) {
      registerExtractionLocation(extractionDirectory);
    }
  }

  @Override
  public Map<String, String> getProductDataLocationPaths() throws ProductDataException
  {
    Map<String, String> paths = new HashMap<String, String>();
    for (ProductDataDir productData : registeredData.values()) {
      try {
        // Keyed by the metadata's directory key rather than its id, so two entries sharing a
        // directory key leave only the one iterated last. An IOException drops just that entry and
        // is only logged.
        paths.put(productData.getMetadata().getDirectoryKey(), productData.getLocation().getCanonicalPath());
      } catch (IOException ioe) {
        logger.error("Problem obtaining location for " + productData.getMetadata().getId());
      }
    }
    return paths;
  }

  public void deleteProductData(String id) throws ProductDataException
  {
    // The entry leaves the map before its files are deleted, so if delete throws, the id is no
    // longer registered even though files may remain on disk.
    ProductDataDir productData = registeredData.remove(id);
    if (productData != null) {
      logger.debug("Removing product data at " + productData.getLocation().getAbsolutePath());
      delete(productData);
      logger.info("Removed product data at " + productData.getLocation().getAbsolutePath());
    } else {
      logger.warn("Attempt to delete product data that has not been registered " + id);
    }
  }

  @Override
  public void register(ProductDataZip... productData) throws ProductDataException
  {
    // Zips are registered in order; an exception from one stops the loop, and the zips before it
    // stay registered.
    for (ProductDataZip zip : productData) {
      performRegister(zip);
    }
  }

  @Override
  public boolean isExisting(ProductDataMetadata metadata)
  {
    boolean existing = false;
    for (ProductDataDir current : registeredData.values()) {
      try {
        // Existence is decided by metadata equality alone; entries whose metadata cannot be read
        // are skipped rather than counted as a match.
        if (current.getMetadata().equals(metadata)) {
          existing = true;
          break;
        }
      } catch (ProductDataException de) {
        logger.debug("Problem obtaining metadata for product data location " + current.getLocation());
      }
    }
    return existing;
  }

  @Override
  public void unregister(String id) throws ProductDataException
  {
    // Unlike deleteProductData, an unknown id is ignored without any log message.
    ProductDataDir productData = registeredData.remove(id);
    if (productData != null) {
      delete(productData);
    }
  }

  @Override
  public void downloadIfNecessary(String id) throws ProductDataException
  {
    // A null download means the id is not configured, which ends in the exception thrown at the
    // bottom of this method.
    ProductDataDownload download = dataConfigurationProvider.getDownload(id);
    if (download != null) {
      if (!isExisting(download.getMetadata())) {
        List<ProductDataZip> zips = new ArrayList<ProductDataZip>();
        for (ProductDataDownload.FileDownload currentFileDownload : download.getDownloads()) {

          Path path = Paths.get(currentFileDownload.getPath());
          // A file already present at the configured path is used as it is, with no download.
          if (Files.exists(path)) {
            ProductDataZip productData = new ProductDataZip(path.toFile());
            zips.add(productData);
          } else {
            logger.info("Downloading " + currentFileDownload.getFilename() + " from " + currentFileDownload.getUrl());

            try {
              long start = System.currentTimeMillis();
              // The file is fetched into the configured temporary directory under the configured
              // filename. Any failure is wrapped and thrown, so none of the zips collected so far
              // are registered, while files downloaded earlier stay on disk.
              File file = fileDownloader.downloadFile(currentFileDownload.getUrl(), configuration.getTmpDir(),
                  currentFileDownload.getFilename());
              ProductDataZip productData = new ProductDataZip(file);
              zips.add(productData);
              long finished = System.currentTimeMillis();
              logger.info("Downloaded in " + (finished - start) + "ms");
            } catch (Exception e) {
              throw new ProductDataException(e);
            }
          }
        }
        // Registration starts only after every file of the download is available locally.
        register(zips.toArray(new ProductDataZip[zips.size()]));
      } else {
        logger.info("Product data exists: " + download.getMetadata().getId());
      }
    } else {
      throw new ProductDataException("No data found with id " + id);
    }

  }

  /*****************************************************************
   *
   * Private Implementation
   *
   *****************************************************************/
  @Audit(after = true, event = "Create", level = AuditLogger.Level.INFO, module = "Platform", objectId = "#zip.metadata.id", objectType = "Product Data", exceptionConvertsToError = true, tags = {
        "Runtime", "Data", "Install"
  })
  private void performRegister(final ProductDataZip zip) throws ProductDataException
  {
    // The archive is unzipped into a subdirectory named after the metadata id, inside the
    // extraction directory chosen for the metadata's product.
    ProductDataMetadata metadata = zip.getMetadata();
    File extractionDir = findExtractionDirectory(metadata.getProduct());

    logger.info("Unzipping " + zip.getLocation().getName());
    ProductDataDir productDataDir = zip.unzip(new File(extractionDir, metadata.getId()));
    // If the id is already registered, the map keeps the earlier ProductDataDir, even though the
    // new archive was just unzipped into the same id directory.
    if (!registeredData.containsKey(metadata.getId())) {
      registeredData.put(metadata.getId(), productDataDir);
    }
    if (deleteData) {
      FileUtils.deleteQuietly(zip.getLocation());
    }
  }

  @Audit(after = true, event = "Delete", level = AuditLogger.Level.INFO, module = "Platform", objectId = "#productData.metadata.id", objectType = "Product Data", exceptionConvertsToError = true, tags = {
        "Runtime", "Data", "Uninstall"
  })
  private void delete(ProductDataDir productData) throws ProductDataException
  {
    if (productData != null) {
      // The extraction directory is looked up again from the current configuration, so deletion is
      // rooted wherever the product maps to now.
      productData.delete(findExtractionDirectory(productData.getMetadata().getProduct()), true);
    }
  }

  private File findExtractionDirectory(String forProduct)
    throws ProductDataException
  {
    // The lookup falls back from the product name to the "platform" entry. For example, a product
    // with no entry of its own extracts under the platform location.
    Map<String, String> extractionLocations = dataConfigurationProvider.getExtractionLocations();
    String location = extractionLocations.get(forProduct);
    if (location == null) {
      location = extractionLocations.get("platform");
    }

    // If neither key is configured, location stays null and the File constructor throws
    // NullPointerException rather than ProductDataException.
    File extractionDir = new File(location);
    // A missing directory is created together with its parents; the exception is thrown only when
    // it does not exist and cannot be created.
    if (!extractionDir.exists() && !extractionDir.mkdirs()) {
      throw new ProductDataException("Cannot expand database in directory " + extractionDir.getAbsolutePath());
    }
    return extractionDir;
  }

  /**
   * Public so that locations can also be scanned after initialize. Each data directory found
   * replaces any entry already held under the same id.
   */
  public void registerExtractionLocation(final String location)
    throws ProductDataException
  {
    File extractionDir = new File(location);

    // A missing path or a plain file is not an error; it is only logged at debug level and nothing
    // is registered.
    if (extractionDir.exists() && extractionDir.isDirectory()) {
      Collection<ProductDataDir> existingDirs = productDataLocator.findProductDataDirs(extractionDir);
      for (ProductDataDir dir : existingDirs) {
        ProductDataMetadata metadata = dir.getMetadata();
        registeredData.put(metadata.getId(), dir);
        logger.info("Found existing product data " + metadata.getId());
      }
    } else {
      logger.debug("Attempting to find data in non-existant or non-directory file location: "
          + extractionDir.getAbsolutePath());
    }
  }

}
