/*
 * Builds one RuntimeCarDeployment for each CAR passed to createDeployment and fills it with the
 * collaborators this factory holds. Collaborators arrive through setters and are kept as shared
 * references. Then start registers the factory with the injected CarDeployer. On each
 * createDeployment call the CAR URL is verified first. Next, a per-CAR entity cache factory and
 * audit logger are obtained under the CAR's metadata name, and two file-server helpers are built
 * for that deployment. The remaining collaborators, the cluster node id and the version values are
 * then set on the new deployment. Setters whose fields createDeployment dereferences must run
 * before the first deployment is built; the others may stay null and are handed on as null.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.license.LicenseFactory;
import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.server.deploy.AppContextScanner;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.g1.dcg.server.security.web.WebAuthenticationManager;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.query.AuditQuerySearch;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.fileserver.FileBrowser;
import com.pb.spectrum.api.index.IndexClientConfig;
import com.pb.spectrum.api.index.RestClientFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionConfigurator;
import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.api.remoting.RemoteManagerProxyFactory;
import com.pb.spectrum.api.remoting.download.RemoteFileDownloader;
import com.pb.spectrum.api.security.ProductAclManager;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.platform.server.common.CommonConfiguration;
import com.pb.spectrum.platform.server.common.audit.core.AuditLogManager;
import com.pb.spectrum.platform.server.common.cache.EntityCacheFactoryManager;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeManager;
import com.pb.spectrum.platform.server.common.deploy.car.AbstractCarDeploymentFactory;
import com.pb.spectrum.platform.server.common.deploy.car.CARVerifier;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployer;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployment;
import com.pb.spectrum.platform.server.common.deploy.car.CarInfo;
import com.pb.spectrum.platform.server.common.deploy.car.aspects.AOPFileGenerator;
import com.pb.spectrum.platform.server.common.filebrowser.FileBrowserPostProcessor;
import com.pb.spectrum.platform.server.common.protocols.StreamProtocolHandlerPostProcessor;
import com.pb.spectrum.platform.server.common.scheduling.ProductScheduleManagerFactory;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.PooledMethodInvokerFactory;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentAspect;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceFactoryBuilder;
import com.pb.spectrum.platform.server.runtime.core.context.ApplicationContextResourceManager;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.fileserver.impl.FileServerMetadataProviderImpl;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ProductResourceFileOverrideManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.util.List;

/**
 * Extends AbstractCarDeploymentFactory and implements its createDeployment hook. The
 * httpClientFactory, carLifecycleManager and debugRegistrar values used at the end of that method
 * are not declared in this class, so they come from the superclass.
 */
public class RuntimeCarDeploymentFactory extends AbstractCarDeploymentFactory {

    /**
     * Used only by start, to register this factory; it is never handed to a deployment.
     */
    private CarDeployer             carDeployer;
    /**
     * Filled by setAspectGenerator, whose name differs from this field's; createDeployment passes
     * it to the deployment's own setAspectGenerator.
     */
    private AOPFileGenerator        aOPFileGenerator;
    private PooledMethodInvokerFactory methodInvokerFactory;
    private StageRuntimeManager     stageRuntimeManager;
    private StageConfigurationProvider stageConfigurationProvider;
    private RESTAdapterRuntimeManager adapterRuntimeManager;
    private TypeRuntimeManager      typeRuntimeManager;
    private ConversionRuntimeManager conversionRuntimeManager;
    private DataMapFactory          dataMapFactory;
    private RemoteComponentAspect   remoteComponentAspect;
    private ProductResourceRuntimeManager productResourceRuntimeManager;
    private ProductResourceConfigurationProvider productResourceConfigurationProvider;
    private ProductEventManager     productEventManager;
    private ProductSecurityManager  productSecurityManager;
    private ProductAclManager       productAclManager;
    private ProductServiceManager   productServiceManager;
    private ProductScheduleManagerFactory productScheduleManagerFactory;
    private FileBrowser             productFileBrowser;
    /**
     * Never passed on itself: createDeployment asks it to create an EntityCacheFactory keyed by
     * each CAR's metadata name.
     */
    private EntityCacheFactoryManager entityCacheFactoryManager;
    private StreamProtocolHandlerPostProcessor protocolPostProcessor;
    private JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager;
    private LicenseFactory          licenseFactory;
    private PlatformInfo            platformInfo;
    /**
     * Consulted on every createDeployment call for the current cluster node id, not once at wiring
     * time.
     */
    private ClusterNodeManager      clusterNodeManager;
    private FileServerRuntimeManager fileServerRuntimeManager;
    private FileBrowserPostProcessor fileBrowserPostProcessor;
    private DataSourceFactory       dataSourceFactory;
    /**
     * Only wrapped: each deployment gets its own FileServerMetadataProviderImpl built around this
     * one provider.
     */
    private FileServerConfigurationProvider fileServerConfigurationProvider;
    /**
     * Supplies the per-CAR audit logger; the deployment receives the logger, never this manager.
     */
    private AuditLogManager         auditLogManager;
    private AuditQuerySearch        auditQuerySearch;
    private ProductJobExecutor      productJobExecutor;
    private ApplicationContextResourceManager applicationContextResourceManager;
    /**
     * The two mappers are kept apart and passed through separate deployment setters, so they may
     * be different instances.
     */
    private ObjectMapper            jsonObjectMapper;
    private ObjectMapper            jsonDataBeanObjectMapper;
    private WebAuthenticationManager webserviceAuthenticationManager;
    private ResourceConnectionProvider resourceConnectionProvider;
    private ResourceConnectionConfigurator resourceConnectionConfigurator;
    private ResourceFactoryBuilder  resourceFactoryBuilder;
    private SettingManager          settingManager;
    private NotificationDispatcher  notificationDispatcher;
    private RemoteManagerProxyFactory remoteManagerProxyFactory;
    private IndexClientConfig       indexClientConfig;
    private RestClientFactory       restClientFactory;
    /**
     * The setter stores the list reference it receives, and createDeployment hands that same
     * reference on without copying. Any later change to the list by its owner is therefore visible
     * to every deployment holding it.
     */
    private List<String>            beanRegistries;
    private ClassLoaderManager      classLoaderManager;
    private List<Installer>         installers;
    private List<AppContextScanner> appContextScanners;
    /**
     * Source of the version and display version that createDeployment reads and sets on each
     * deployment, on every call.
     */
    private CommonConfiguration     configuration;
    private RemoteFileDownloader    remoteFileDownloader;
    private ProductResourceFileOverrideManager productResourceFileOverrideManager;
   
    /**
     * @param carDeployer the carDeployer to set
     */
    public void setCarDeployer(CarDeployer carDeployer) {
        // Like every setter here except setAspectGenerator, this stores the reference as given
        // with no null check, so a null simply flows into start or createDeployment.
        this.carDeployer = carDeployer;
    }
    
    /**
     * @param productJobExecutor the ProductJobExecutor to set
     */
    public void setProductJobExecutor(ProductJobExecutor productJobExecutor) {
        this.productJobExecutor = productJobExecutor;
    }

    /**
     * @param ag
     *            the ag to set
     */
    public void setAspectGenerator(AOPFileGenerator ag) {
        // This null check runs only when the JVM has assertions enabled. Otherwise a null
        // generator is stored and later handed to each deployment.
        assert ag != null;
        this.aOPFileGenerator = ag;
    }
    
    public void setMethodInvokerFactory(PooledMethodInvokerFactory methodInvokerFactory) {
        this.methodInvokerFactory = methodInvokerFactory;
    }
    
    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
        this.stageRuntimeManager = stageRuntimeManager;
    }
    
    public void setStageConfigurationProvider(StageConfigurationProvider stageConfigurationProvider) {
        this.stageConfigurationProvider = stageConfigurationProvider;
    }
    
    public void setAdapterRuntimeManager(RESTAdapterRuntimeManager adapterRuntimeManager) {
        this.adapterRuntimeManager = adapterRuntimeManager;
    }
    
    public void setTypeRuntimeManager(TypeRuntimeManager runtimeManager) {
        this.typeRuntimeManager = runtimeManager;
    }

    public void setConversionRuntimeManager(ConversionRuntimeManager conversionRuntimeManager) {
        this.conversionRuntimeManager = conversionRuntimeManager;
    }

    public void setDataMapFactory(DataMapFactory dataMapFactory) {
        this.dataMapFactory = dataMapFactory;
    }
    
    public void setRemoteComponentAspect(RemoteComponentAspect aspect) {
        this.remoteComponentAspect = aspect;
    }
    
    public void setProductResourceRuntimeManager(ProductResourceRuntimeManager productResourceRuntimeManager) {
        this.productResourceRuntimeManager = productResourceRuntimeManager;
    }

    public void setProductEventManager(ProductEventManager eventMgr) {
        this.productEventManager = eventMgr;
    }

    public void setProductSecurityManager(ProductSecurityManager securityMgr) {
        this.productSecurityManager = securityMgr;
    }
    
    public void setProductAclManager(ProductAclManager aclMgr) {
        this.productAclManager = aclMgr;
    }
    
    /**
     * @param productServiceManager the productServiceManager to set
     */
    public void setProductServiceManager(ProductServiceManager productServiceManager) {
        this.productServiceManager = productServiceManager;
    }

    public void setProductScheduleManagerFactory(ProductScheduleManagerFactory productScheduleManagerFactory) {
        this.productScheduleManagerFactory = productScheduleManagerFactory;
    }

    public void setProductFileBrowser(FileBrowser fileBrowser) {
        this.productFileBrowser = fileBrowser;
    }
    
    /**
     * @param entityCacheFactoryManager the entityCacheFactoryManager to set
     */
    public void setEntityCacheFactoryManager(EntityCacheFactoryManager entityCacheFactoryManager) {
        this.entityCacheFactoryManager = entityCacheFactoryManager;
    }
    
    public void setFileServerRuntimeManager(FileServerRuntimeManager mgr){
    	// This one manager reaches each deployment twice: directly, and inside a
    	// FileServerPostProcessor that createDeployment builds per deployment.
    	this.fileServerRuntimeManager = mgr;
    }

    public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }
    
    public void setFileServerConfigurationProvider(FileServerConfigurationProvider provider) {
    	this.fileServerConfigurationProvider = provider;
    }

    public void setStreamProtocolHandlerPostProcessor(StreamProtocolHandlerPostProcessor pp) {
        this.protocolPostProcessor = pp;
    }

    public void setJdbcDataSourceRuntimeManager(JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager) {
        this.jdbcDataSourceRuntimeManager = jdbcDataSourceRuntimeManager;
    }
    
    public void setLicenseFactory(LicenseFactory factory) {
        licenseFactory = factory;
    }
    
    public void setPlatformInfo(PlatformInfo platformInfo) {
        this.platformInfo = platformInfo;
    }
    
    /**
     * @param clusterNodeManager the clusterNodeManager to set
     */
    public void setClusterNodeManager(ClusterNodeManager clusterNodeManager) {
        this.clusterNodeManager = clusterNodeManager;
    }

    public void setAuditLogManager(AuditLogManager mgr) {
        this.auditLogManager = mgr;
    }
    
    public void setAuditQuerySearch(AuditQuerySearch auditQuerySearch) {
        this.auditQuerySearch = auditQuerySearch;
    }
    
    /**
     * @param applicationContextResourceManager the applicationContextResourceManager to set
     */
    public void setApplicationContextResourceManager(ApplicationContextResourceManager applicationContextResourceManager) {
        this.applicationContextResourceManager = applicationContextResourceManager;
    }
    
    /**
     * @param jsonObjectMapper the jsonObjectMapper to set
     */
    public void setJsonObjectMapper(ObjectMapper jsonObjectMapper) {
        this.jsonObjectMapper = jsonObjectMapper;
    }
    
    /**
     * @param jsonDataBeanObjectMapper the jsonDataBeanObjectMapper to set
     */
    public void setJsonDataBeanObjectMapper(ObjectMapper jsonDataBeanObjectMapper) {
        this.jsonDataBeanObjectMapper = jsonDataBeanObjectMapper;
    }

    /**
     * @param resourceConnectionProvider the resourceConnectionProvider to set
     */
    public void setResourceConnectionProvider(ResourceConnectionProvider resourceConnectionProvider) {
        this.resourceConnectionProvider = resourceConnectionProvider;
    }

    /**
     * @param resourceConnectionConfigurator the resourceConnectionConfigurator to set
     */
    public void setResourceConnectionConfigurator(ResourceConnectionConfigurator resourceConnectionConfigurator) {
        this.resourceConnectionConfigurator = resourceConnectionConfigurator;
    }

    /**
     * @param resourceFactoryBuilder the resourceFactoryBuilder to set
     */
    public void setResourceFactoryBuilder(ResourceFactoryBuilder resourceFactoryBuilder) {
        this.resourceFactoryBuilder = resourceFactoryBuilder;
    }

    
    /**
     * @param settingManager the settingManager to set
     */
    public void setSettingManager(SettingManager settingManager) {
        this.settingManager = settingManager;
    }

    /**
     * @param mgr the webserviceAuthenticationManager to set
     */
    public void setWebserviceAuthenticationManager(WebAuthenticationManager mgr) {
        this.webserviceAuthenticationManager = mgr;
    }

    /**
     *
     * @param notificationDispatcher the notificationDispatcher to set
     */
    public void setNotificationDispatcher(NotificationDispatcher notificationDispatcher){
        this.notificationDispatcher = notificationDispatcher;
    }

    /**
     * @param remoteManagerProxyFactory the remoteManagerProxyFactory to set
     */
    public void setRemoteManagerProxyFactory(RemoteManagerProxyFactory remoteManagerProxyFactory) {
        this.remoteManagerProxyFactory = remoteManagerProxyFactory;
    }

    /**
     * @param appContextScanners the appContextScanners to set
     */
    public void setAppContextScanners(List<AppContextScanner> appContextScanners) {
        this.appContextScanners = appContextScanners;
    }

    /**
     * @param clientConfig the clientConfig to set
     */
    public void setIndexClientConfig(IndexClientConfig clientConfig) {
        this.indexClientConfig = clientConfig;
    }   
    
    /**
     * @param restClientFactory the restClientFactory to set
     */
    public void setRestClientFactory(RestClientFactory restClientFactory) {
        this.restClientFactory = restClientFactory;
    }
    
    public void setProductResourceConfigurationProvider(
            ProductResourceConfigurationProvider productResourceConfigurationProvider) {
        this.productResourceConfigurationProvider = productResourceConfigurationProvider;
    }

    /**
     *
     * @param classLoaderManager the classLoaderManager to set
     */
    public void setClassLoaderManager(ClassLoaderManager classLoaderManager) {
        this.classLoaderManager = classLoaderManager;
    }

    
    public void setInstallers(List<Installer> installers) {
        this.installers = installers;
    }

	public void setBeanRegistries(List<String> beanRegistries){
		this.beanRegistries = beanRegistries;
	}
	   
    public void setFileBrowserPostProcessor(FileBrowserPostProcessor fileBrowserPostProcessor) {
        this.fileBrowserPostProcessor = fileBrowserPostProcessor;
    }
    
    public void setConfiguration(CommonConfiguration configuration) {
        this.configuration = configuration;
    }
    
    public void setRemoteFileDownloader(RemoteFileDownloader remoteFileDownloader) {
        this.remoteFileDownloader = remoteFileDownloader;
    }
    
    public void setProductResourceFileOverrideManager(ProductResourceFileOverrideManager productResourceFileOverrideManager) {
        this.productResourceFileOverrideManager = productResourceFileOverrideManager;
    }
    

    /**
     * Must run after setCarDeployer, or it throws a NullPointerException. Each call passes this
     * factory to registerCarDeploymentFactory again; the effect of repeated calls depends on the
     * CarDeployer.
     */
    public void start() {
        carDeployer.registerCarDeploymentFactory(this);
    }
 
    
    /**
     * Builds a new deployment per call. Only the cache factory, audit logger, file-server metadata
     * provider and file-server post-processor are made for this CAR; every other collaborator is
     * the same instance shared by all deployments from this factory. It dereferences
     * entityCacheFactoryManager, auditLogManager, clusterNodeManager and configuration, so those
     * four must be set beforehand.
     */
    @Override
	protected CarDeployment createDeployment(CarInfo carInfo) throws DeploymentException {
        // Verification of the CAR URL comes first, so if it throws, nothing has yet been created
        // for this CAR.
        CARVerifier.verify(carInfo.getUrl());
    	// The CAR metadata name keys the per-CAR resources. A CAR named sales gets the cache
    	// factory created for sales here and, on the next line, the logger named sales from the
    	// logger factory for sales.
    	String schema = carInfo.getCarMetadata().getName();
        EntityCacheFactory cacheFactory = entityCacheFactoryManager.create(schema);
        // Runs after the cache factory has been created. If this lookup throws, that factory
        // already exists, but no deployment is built or returned.
        AuditLogger auditLogger = auditLogManager.getLoggerFactory(carInfo.getCarMetadata().getName()).getLogger(carInfo.getCarMetadata().getName());
		// Constructed only after both per-CAR lookups succeed, so a failure in either ends the
		// method before a deployment exists.
		RuntimeCarDeployment deployment = new RuntimeCarDeployment(carInfo);
		deployment.setEntityCacheFactory(cacheFactory);
		deployment.setMethodInvokerFactory(methodInvokerFactory);
		deployment.setStageRuntimeManager(stageRuntimeManager);
		deployment.setStageConfigurationProvider(stageConfigurationProvider);
		deployment.setAdapterRuntimeManager(adapterRuntimeManager);
		deployment.setTypeRuntimeManager(typeRuntimeManager);
		deployment.setConversionRuntimeManager(conversionRuntimeManager);
		deployment.setDataMapFactory(dataMapFactory);
		deployment.setAspectGenerator(aOPFileGenerator);
		deployment.setRemoteComponentAspect(this.remoteComponentAspect);
		deployment.setProductResourceRuntimeManager(this.productResourceRuntimeManager);
		deployment.setProductEventManager(productEventManager);
        deployment.setProductSecurityManager(productSecurityManager);
        deployment.setProductAclManager(productAclManager);
        deployment.setProductServiceManager(productServiceManager);
        deployment.setProductScheduleManagerFactory(productScheduleManagerFactory);
        deployment.setEntityCacheFactory(cacheFactory);
        // A new metadata provider is made for each deployment, each one wrapping the single shared
        // FileServerConfigurationProvider.
        deployment.setFileServerMetadataProvider(new FileServerMetadataProviderImpl(fileServerConfigurationProvider));
        deployment.setFileServerRuntimeManager(fileServerRuntimeManager);
        deployment.setDataSourceFactory(dataSourceFactory);
        // Also new per deployment, wrapped around the same FileServerRuntimeManager that the
        // deployment receives directly just above.
        deployment.setFileServerPostProcessor(new FileServerPostProcessor(fileServerRuntimeManager));
        deployment.setFileBrowserPostProcessor(this.fileBrowserPostProcessor);
        deployment.setStreamProtocolHandlerPostProcessor(protocolPostProcessor);
        deployment.setJdbcDataSourceRuntimeManager(jdbcDataSourceRuntimeManager);
        deployment.setLicenseFactory(licenseFactory);
        deployment.setPlatformInfo(platformInfo);
        deployment.setAuditLogger(auditLogger);
        deployment.setAuditQuerySearch(this.auditQuerySearch);
        deployment.setProductJobExecutor(productJobExecutor);
        deployment.setProductResourceConfigurationProvider(productResourceConfigurationProvider);
        // Resolved at creation time. If getClusterNode returns null, this throws a
        // NullPointerException and no deployment is returned.
        deployment.setClusterNodeId(clusterNodeManager.getClusterNode().getId());
        // Both version values are read from the shared configuration on each call rather than
        // cached in this factory.
        deployment.setVersion(configuration.getVersion());
        deployment.setDisplayVersion(configuration.getDisplayVersion());
        deployment.setProductFileBrowser(this.productFileBrowser);
        deployment.setApplicationContextResourceManager(this.applicationContextResourceManager);
        deployment.setJsonObjectMapper(jsonObjectMapper);
        deployment.setJsonDataBeanObjectMapper(jsonDataBeanObjectMapper);
        deployment.setWebserviceAuthenticationManager(this.webserviceAuthenticationManager);
        deployment.setResourceConnectionProvider(this.resourceConnectionProvider);
        deployment.setResourceConnectionConfigurator(this.resourceConnectionConfigurator);
        deployment.setResourceFactoryBuilder(resourceFactoryBuilder);
        deployment.setSettingManager(settingManager);
        deployment.setNotificationDispatcher(notificationDispatcher);
        deployment.setRemoteManagerProxyFactory(this.remoteManagerProxyFactory);
        deployment.setIndexClientConfig(this.indexClientConfig);
        deployment.setRestClientFactory(this.restClientFactory);
        deployment.setAppContextScanners(appContextScanners);
		deployment.setBeanRegistries(beanRegistries);
		deployment.setClassLoaderManager(classLoaderManager);
		// These values are the inherited superclass fields, passed on as they stand when this
		// method runs.
		deployment.setHttpClientFactory(httpClientFactory);
		deployment.setCarLifecycleManager(carLifecycleManager);
		deployment.setInstallers(installers);
		deployment.setRemoteFileDownloader(remoteFileDownloader);
		deployment.setProductResourceFileOverrideManager(this.productResourceFileOverrideManager);
		deployment.setDebugRegistrar(this.debugRegistrar);
	    // The deployment is only configured here: this method neither starts nor registers it
	    // before returning it.
	    return deployment;
    }
}
