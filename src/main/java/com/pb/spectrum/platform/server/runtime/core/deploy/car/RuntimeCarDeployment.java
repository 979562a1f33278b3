/*
 * Deploys a CAR archive on the runtime side into a Spring GenericApplicationContext, exposing
 * platform services and the CAR's stages as beans. The package-private and public setters fill the
 * service fields. deployItems then builds a RuntimeCARFile from the CAR metadata and URL.
 * updateAppContext adds bean post-processors and registers the services as named singletons, and
 * deployStages registers one bean definition per stage plus an optional settings definition. The
 * getters and undeployItems read runtimeCarFile, which only deployItems assigns, so every setter
 * must run before deployItems and deployItems before the others.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.license.LicenseFactory;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.security.web.WebAuthenticationManager;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.DataSourceFactory;
import com.g1.dcg.stage.Disposable;
import com.g1.dcg.stage.Initializable;
import com.g1.dcg.stage.UnsecureDataSourceFactory;
import com.g1.dcg.stage.type.ConversionManager;
import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.g1.dcg.stage.type.TypeManager;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.query.AuditQuerySearch;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.fileserver.FileBrowser;
import com.pb.spectrum.api.fileserver.FileServerMetadataProvider;
import com.pb.spectrum.api.fileserver.URLPreprocessor;
import com.pb.spectrum.api.index.IndexClientConfig;
import com.pb.spectrum.api.index.RestClientFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionConfigurator;
import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.api.remoting.RemoteManagerProxyFactory;
import com.pb.spectrum.api.remoting.download.RemoteFileDownloader;
import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.api.security.ProductAclManager;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.platform.server.common.debug.DebugManagerBeanPostProcessor;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployment;
import com.pb.spectrum.platform.server.common.deploy.car.CarInfo;
import com.pb.spectrum.platform.server.common.deploy.car.component.DeployedStageSpecification;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.filebrowser.FileBrowserPostProcessor;
import com.pb.spectrum.platform.server.common.protocols.StreamProtocolHandlerPostProcessor;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.common.scheduling.ProductScheduleManagerFactory;
import com.pb.spectrum.platform.server.common.types.TypeConverterFactoryPostProcessor;
import com.pb.spectrum.platform.server.config.api.connection.metadata.ResourceConnectionMetadata;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.PooledMethodInvokerFactory;
import com.pb.spectrum.platform.server.runtime.core.component.remote.DeployedRemoteComponentPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentAspect;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceFactoryBuilder;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceManagerFactoryImpl;
import com.pb.spectrum.platform.server.runtime.core.context.ApplicationContextResourceManager;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl.UnsecureDataSourceFactoryImpl;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.activity.ActivityFactoryPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.component.RemoteComponentManagerPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.jdbc.DeployedDriverRuntimePostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.security.WebserviceAuthenticationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.type.ComplexTypesRuntimePostProcessor;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.fileserver.impl.FileServerMetadataProviderImpl;
import com.pb.spectrum.platform.server.runtime.core.processflow.ActivitySpecification;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ProductResourceFileOverrideManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

public class RuntimeCarDeployment extends CarDeployment {

    private static final Logger logger = LoggerFactory.getLogger(RuntimeCarDeployment.class);

    /**
     * Suffix appended to the parent's context name in getContextName; a parent name of "Foo"
     * yields "FooRuntime".
     */
    private static final String RUNTIME_CONTEXT = "Runtime";

    /**
     * This is the only post-processor built at field initialisation. getActivitySpecifications
     * reads from it, and updateAppContext adds this same instance to the bean factory, so the
     * specifications it returns come from beans of this deployment's context.
     */
    private ActivityFactoryPostProcessor activityPostProcessor = new ActivityFactoryPostProcessor();
    private StreamProtocolHandlerPostProcessor protocolPostProcessor;
    private FileServerPostProcessor fileServerPostProcessor;
    private FileBrowserPostProcessor fileBrowserPostProcessor;
    private JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager;
    private MethodInvokerFactory methodInvokerFactory;
    private StageRuntimeManager stageRuntimeManager;
    private StageConfigurationProvider stageConfigurationProvider;
    private RESTAdapterRuntimeManager adapterRuntimeManager;
    private TypeRuntimeManager typeRuntimeManager;
    private ConversionRuntimeManager conversionRuntimeManager;
    private DataMapFactory dataMapFactory;
    private RemoteComponentAspect remoteComponentAspect;
    /**
     * Null until deployItems runs. The report, stage, connection, monitor and schema getters and
     * undeployItems all dereference it.
     */
    private RuntimeCARFile runtimeCarFile;
    private ProductResourceRuntimeManager productResourceRuntimeManager;
    private ProductResourceConfigurationProvider productResourceConfigurationProvider;
    private ProductEventManager productEventManager;
    private ProductSecurityManager productSecurityManager;
    private ProductAclManager productAclManager;
    private ProductServiceManager productServiceManager;
    private ProductScheduleManagerFactory productScheduleManagerFactory;
    private FileBrowser productFileBrowser;
    private EntityCacheFactory entityCacheFactory;
    private LicenseFactory licenseFactory;
    private PlatformInfo platformInfo;
    private FileServerMetadataProvider fileServerMetadataProvider;
    private FileServerRuntimeManager fileServerRuntimeManager;
    private DataSourceFactory dataSourceFactory;
    /**
     * Has no setter of its own; setDataSourceFactory derives it by wrapping the data source
     * factory, so the two always come from the same source.
     */
    private UnsecureDataSourceFactory unsecureDataSourceFactory;
    private AuditLogger auditLogger;
    private AuditQuerySearch auditQuerySearch;
    private ProductJobExecutor productJobExecutor;
    private ApplicationContextResourceManager applicationContextResourceManager;
    private ObjectMapper jsonObjectMapper;
    private ObjectMapper jsonDataBeanObjectMapper;
    private ResourceConnectionProvider resourceConnectionProvider;
    private ResourceConnectionConfigurator resourceConnectionConfigurator;
    private SettingManager settingManager;
    private NotificationDispatcher notificationDispatcher;
    private RemoteManagerProxyFactory remoteManagerProxyFactory;
    private IndexClientConfig indexClientConfig;
    private RestClientFactory restClientFactory;
    private WebAuthenticationManager webserviceAuthenticationManager;
    private ResourceFactoryBuilder resourceFactoryBuilder;
    /**
     * Passed both to DeployedRemoteComponentPostProcessor and to the ResourceManagerFactoryImpl,
     * so both see the same node identity.
     */
    private String clusterNodeId;
    /**
     * version and displayVersion are handed to the RuntimeCARFile constructor in deployItems.
     * displayVersion also goes to StageRegistrationSupport, so both must be set before deployment.
     */
    private String version;
    private String displayVersion;
    private RemoteFileDownloader remoteFileDownloader;
    private ProductResourceFileOverrideManager productResourceFileOverrideManager;


    /**
     * Constructor
     *
     * @param carInfo The car info
     */
    RuntimeCarDeployment(CarInfo carInfo) {
        // Package-private, so only code in this package can create a deployment and then inject
        // its services through the setters.
        super(carInfo);
    }

    void setProductJobExecutor(ProductJobExecutor productJobExecutor) {
        this.productJobExecutor = productJobExecutor;
    }

    /**
     * Accepts the pooled implementation but stores it under the general interface. It is
     * registered unchanged as the "CAR.MethodInvokerFactory" singleton.
     */
    void setMethodInvokerFactory(PooledMethodInvokerFactory methodInvokerFactory) {
        this.methodInvokerFactory = methodInvokerFactory;
    }

    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
        this.stageRuntimeManager = stageRuntimeManager;
    }

    void setStageConfigurationProvider(StageConfigurationProvider stageConfigurationProvider) {
        this.stageConfigurationProvider = stageConfigurationProvider;
    }

    public void setAdapterRuntimeManager(RESTAdapterRuntimeManager adapterRuntimeManager) {
        this.adapterRuntimeManager = adapterRuntimeManager;
    }

    public void setTypeRuntimeManager(TypeRuntimeManager runtimeManager) {
        this.typeRuntimeManager = runtimeManager;
    }

    void setConversionRuntimeManager(ConversionRuntimeManager conversionRuntimeManager) {
        this.conversionRuntimeManager = conversionRuntimeManager;
    }

    public void setDataMapFactory(DataMapFactory dataMapFactory) {
        this.dataMapFactory = dataMapFactory;
    }

    void setRemoteComponentAspect(RemoteComponentAspect remoteComponentAspect) {
        this.remoteComponentAspect = remoteComponentAspect;
    }

    void setProductResourceRuntimeManager(ProductResourceRuntimeManager productResourceRuntimeManager) {
        this.productResourceRuntimeManager = productResourceRuntimeManager;
    }

    void setProductEventManager(ProductEventManager eventManager) {
        this.productEventManager = eventManager;
    }

    void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    void setProductAclManager(ProductAclManager productAclManager) {
        this.productAclManager = productAclManager;
    }

    void setProductServiceManager(ProductServiceManager mgr) {
        this.productServiceManager = mgr;
    }

    void setProductScheduleManagerFactory(ProductScheduleManagerFactory productScheduleManagerFactory) {
        this.productScheduleManagerFactory = productScheduleManagerFactory;
    }

    void setProductFileBrowser(FileBrowser fileBrowser) {
        this.productFileBrowser = fileBrowser;
    }

    void setEntityCacheFactory(EntityCacheFactory entityCacheFactory) {
        this.entityCacheFactory = entityCacheFactory;
    }

    /**
     * Takes the concrete implementation and stores it under the FileServerMetadataProvider
     * interface. Beans look it up as "Platform.FileServerMetadataProvider".
     */
    void setFileServerMetadataProvider(FileServerMetadataProviderImpl provider) {
        this.fileServerMetadataProvider = provider;
    }

    public void setFileServerRuntimeManager(FileServerRuntimeManager fileServerRuntimeManager) {
        this.fileServerRuntimeManager = fileServerRuntimeManager;
    }

    void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        // The wrapper is rebuilt on each call, so calling this setter again replaces both
        // factories together and they never refer to different sources.
        this.unsecureDataSourceFactory = new UnsecureDataSourceFactoryImpl(dataSourceFactory);
    }

    void setFileServerPostProcessor(FileServerPostProcessor pp) {
        this.fileServerPostProcessor = pp;
    }

    void setFileBrowserPostProcessor(FileBrowserPostProcessor fileBrowserPostProcessor) {
        this.fileBrowserPostProcessor = fileBrowserPostProcessor;
    }

    public void setJdbcDataSourceRuntimeManager(JdbcDataSourceRuntimeManager jdbcDataSourceRuntimeManager) {
        this.jdbcDataSourceRuntimeManager = jdbcDataSourceRuntimeManager;
    }

    void setStreamProtocolHandlerPostProcessor(StreamProtocolHandlerPostProcessor pp) {
        this.protocolPostProcessor = pp;
    }

    void setLicenseFactory(LicenseFactory factory) {
        this.licenseFactory = factory;
    }

    void setPlatformInfo(PlatformInfo platformInfo) {
        this.platformInfo = platformInfo;
    }

    void setAuditLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    void setAuditQuerySearch(AuditQuerySearch auditQuerySearch) {
        this.auditQuerySearch = auditQuerySearch;
    }

    void setApplicationContextResourceManager(ApplicationContextResourceManager applicationContextResourceManager) {
        this.applicationContextResourceManager = applicationContextResourceManager;
    }

    void setJsonObjectMapper(ObjectMapper jsonObjectMapper) {
        this.jsonObjectMapper = jsonObjectMapper;
    }

    void setJsonDataBeanObjectMapper(ObjectMapper jsonDataBeanObjectMapper) {
        this.jsonDataBeanObjectMapper = jsonDataBeanObjectMapper;
    }

    void setWebserviceAuthenticationManager(WebAuthenticationManager mgr) {
        this.webserviceAuthenticationManager = mgr;
    }

    void setResourceFactoryBuilder(ResourceFactoryBuilder resourceFactoryBuilder) {
        this.resourceFactoryBuilder = resourceFactoryBuilder;
    }

    void setResourceConnectionProvider(ResourceConnectionProvider resourceConnectionProvider) {
        this.resourceConnectionProvider = resourceConnectionProvider;
    }

    void setResourceConnectionConfigurator(ResourceConnectionConfigurator resourceConnectionConfigurator) {
        this.resourceConnectionConfigurator = resourceConnectionConfigurator;
    }

    void setSettingManager(SettingManager settingManager) {
        this.settingManager = settingManager;
    }

    void setNotificationDispatcher(NotificationDispatcher notificationDispatcher) {
        this.notificationDispatcher = notificationDispatcher;
    }

    void setRemoteManagerProxyFactory(RemoteManagerProxyFactory remoteManagerProxyFactory) {
        this.remoteManagerProxyFactory = remoteManagerProxyFactory;
    }

    void setIndexClientConfig(IndexClientConfig clientConfig) {
        this.indexClientConfig = clientConfig;
    }

    void setRestClientFactory(RestClientFactory restClientFactory) {
        this.restClientFactory = restClientFactory;
    }

    void setProductResourceConfigurationProvider(ProductResourceConfigurationProvider productResourceConfigurationProvider) {
        this.productResourceConfigurationProvider = productResourceConfigurationProvider;
    }

    void setClusterNodeId(String clusterNodeId) {
        this.clusterNodeId = clusterNodeId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDisplayVersion(String displayVersion) {
        this.displayVersion = displayVersion;
    }

    void setRemoteFileDownloader(RemoteFileDownloader remoteFileDownloader){
        this.remoteFileDownloader = remoteFileDownloader;
    }

    public void setProductResourceFileOverrideManager(ProductResourceFileOverrideManager productResourceFileOverrideManager) {
        this.productResourceFileOverrideManager = productResourceFileOverrideManager;
    }

    @Override
    protected String getContextName() {
        // Keeps the runtime context name distinct from the parent's by appending the
        // RUNTIME_CONTEXT suffix.
        return super.getContextName() + RUNTIME_CONTEXT;
    }

    /**
     * Registers the runtime beans and stages of the CAR in the application context.
     *
     * @throws DeploymentException if the car deployment fails
     */
    protected void deployItems(GenericApplicationContext appContext) throws DeploymentException {
        logger.debug("Deploying runtime bean registry: {}", appContext.getDisplayName());
        // Must be built first. updateAppContext reads its name and data schema, and deployStages
        // iterates its stage specifications. It is given the context's class loader, so CAR
        // classes are resolved the same way as the stage bean classes.
        this.runtimeCarFile = new RuntimeCARFile(this.getCarMetadata(), getUrl(), appContext.getClassLoader(),
                jsonObjectMapper, version, displayVersion);
        try {
            // Post-processors and platform singletons are added before any stage definitions are
            // registered, so they are in place when those stage beans are later created. Note that
            // Spring's registerSingleton rejects a null object and a name that is already bound,
            // so any service setter left uncalled fails here.
            updateAppContext(appContext);
            deployStages(appContext);
        } catch (Exception e) {
            // Every failure is wrapped as a DeploymentException. This includes a
            // ClassNotFoundException from loading a stage or settings class, a ClassCastException
            // or lookup error for a component stage, and a registration error from a null or
            // duplicate singleton.
            throw new DeploymentException(e);
        }
    }

    /**
     * Removes the schedule manager of the CAR's product.
     */
    protected void undeployItems(GenericApplicationContext appContext) {
        logger.info("Undeploying runtime bean registry: {}", appContext.getDisplayName());
        // Removes by the same product name that updateAppContext passed to
        // productScheduleManagerFactory.create. This is why deployItems must have run, since it
        // assigns runtimeCarFile.
        productScheduleManagerFactory.remove(runtimeCarFile.getName());
    }

    public ClassLoader getClassLoader() {
        // Delegates to the inherited application context, so it returns the loader of the context
        // the CAR was deployed into.
        return getAppContext().getClassLoader();
    }

    public Collection<ActivitySpecification> getActivitySpecifications() {
        // Reflects only beans that have already passed through activityPostProcessor in this
        // deployment's bean factory.
        return this.activityPostProcessor.getActivitySpecifications();
    }

    public Collection<ReportTemplateSpecification> getReportTemplateSpecifications() {
        // The report, stage, connection metadata, monitor and schema getters below all delegate to
        // runtimeCarFile and are only usable after deployItems.
        return this.runtimeCarFile.getReportTemplates();
    }

    public Collection<DeployedStageSpecification> getStageSpecifications() {
        return this.runtimeCarFile.getStageSpecs();
    }

    public ResourceConnectionMetadata getResourceConnectionMetadata() {
        return this.runtimeCarFile.getResourceConnectionMetadata();
    }

    public Collection<URL> getMonitors() {
        // Exposes only the map's URL values; the monitor keys are dropped.
        return this.runtimeCarFile.getMonitorMap().values();
    }

    public DataSchema getDataSchema() {
        return this.runtimeCarFile.getDataSchema();
    }

    private void updateAppContext(GenericApplicationContext appContext) {
        // Every CAR-aware post-processor and the resource manager factory below are given this
        // loader, so the CAR's own classes resolve through it.
        ClassLoader carClassLoader = appContext.getClassLoader();


        // Registered as a ready-made object under a fixed name, so beans in this context can
        // reference the shared aspect by "remoteComponentAspect".
        appContext.getBeanFactory().registerSingleton("remoteComponentAspect", remoteComponentAspect);
        // Spring applies post-processors added through addBeanPostProcessor in the order they are
        // added, so the sequence of these calls is the order in which each bean is processed. This
        // processor is created per deployment with the CAR name and cluster node id.
        appContext.getBeanFactory().addBeanPostProcessor(
                new DeployedRemoteComponentPostProcessor(getCarMetadata().getName(), clusterNodeId, appContext,
                        productResourceRuntimeManager, productResourceConfigurationProvider, productSecurityManager,
                        productResourceFileOverrideManager));
        // These three post-processors are injected instances rather than ones created here; the
        // same objects are added as they were supplied.
        appContext.getBeanFactory().addBeanPostProcessor(this.fileServerPostProcessor);
        appContext.getBeanFactory().addBeanPostProcessor(this.fileBrowserPostProcessor);
        appContext.getBeanFactory().addBeanPostProcessor(this.protocolPostProcessor);
        // Built with getClassLoader(), the inherited context's loader, plus getModuleInfo(), and
        // tied to the JDBC data source runtime manager.
        appContext.getBeanFactory().addBeanPostProcessor(
                new DeployedDriverRuntimePostProcessor(getClassLoader(), jdbcDataSourceRuntimeManager,
                        getModuleInfo()));
        appContext.getBeanFactory().addBeanPostProcessor(new WebserviceAuthenticationPostProcessor(webserviceAuthenticationManager));
        appContext.getBeanFactory().addBeanPostProcessor(this.activityPostProcessor);
        // Complex types found in beans are registered with typeRuntimeManager, and their classes
        // are resolved through the CAR loader.
        ComplexTypesRuntimePostProcessor ctpp = new ComplexTypesRuntimePostProcessor(typeRuntimeManager,
                carClassLoader);
        appContext.getBeanFactory().addBeanPostProcessor(ctpp);
        TypeConverterFactoryPostProcessor typeConverterFactoryPostProcessor = new TypeConverterFactoryPostProcessor(
                conversionRuntimeManager);
        appContext.getBeanFactory().addBeanPostProcessor(typeConverterFactoryPostProcessor);
        // Created per deployment and wired by setter before it is added; a setter called after
        // addBeanPostProcessor would still reach the same instance.
        WebServiceAdaptersAnnotationPostProcessor adaptersAnnotationPostProcessor = new WebServiceAdaptersAnnotationPostProcessor();
        adaptersAnnotationPostProcessor.setAdapterRuntimeManager(adapterRuntimeManager);
        appContext.getBeanFactory().addBeanPostProcessor(adaptersAnnotationPostProcessor);

        // The same set object is both registered as a singleton and handed to the stage
        // post-processor, so beans that look up
        // "ApplicationContextResourceFactory.StagesRegistrations" share the processor's
        // collection.
        Set<StageMetadata> stages = new HashSet<>();
        appContext.getBeanFactory().registerSingleton("ApplicationContextResourceFactory.StagesRegistrations", stages);
        // Combines the CAR's product group, data schema, name and display version with the stage
        // runtime and configuration managers. The stage post-processor uses it for registration.
        StageRegistrationSupport stageRegSupport = new StageRegistrationSupport(
                "", getCarMetadata().getProductGroup(), runtimeCarFile.getDataSchema(), 
                getCarMetadata().getName(), stageRuntimeManager, stageConfigurationProvider, displayVersion);
        StageRuntimeAnnotationPostProcessor stageRuntimeAnnotationPostProcessor = new StageRuntimeAnnotationPostProcessor();
        stageRuntimeAnnotationPostProcessor.setStageRegistrationSupport(stageRegSupport);
        stageRuntimeAnnotationPostProcessor.setStages(stages);
        appContext.getBeanFactory().addBeanPostProcessor(stageRuntimeAnnotationPostProcessor);

        // One factory instance is configured here and then shared three ways: by
        // ResourceManagerFactoryBeanPostProcessor, by RemoteComponentManagerPostProcessor, and as
        // the "_resourceManagerFactory" singleton. All three therefore see the same product,
        // group, node id and class loader.
        ResourceManagerFactoryImpl resourceManagerFactory = new ResourceManagerFactoryImpl();
        resourceManagerFactory.setModuleInfo(getModuleInfo());
        resourceManagerFactory.setResourceFactoryBuilder(resourceFactoryBuilder);
        resourceManagerFactory.setProductSecurityManager(productSecurityManager);
        resourceManagerFactory.setProductResourceRuntimeManager(productResourceRuntimeManager);
        resourceManagerFactory.setProductResourceConfigurationProvider(productResourceConfigurationProvider);
        resourceManagerFactory.setClassLoader(carClassLoader);
        // The product is identified by the RuntimeCARFile's name, the same key used for the
        // schedule manager.
        resourceManagerFactory.setProduct(runtimeCarFile.getName());
        resourceManagerFactory.setClusterNodeId(clusterNodeId);
        resourceManagerFactory.setProductGroup(this.getCarMetadata().getProductGroup());
        resourceManagerFactory.setProductResourceFileOverrideManager(productResourceFileOverrideManager);

        appContext.getBeanFactory().addBeanPostProcessor(new ResourceManagerFactoryBeanPostProcessor(resourceManagerFactory));
        RemoteComponentManagerPostProcessor rbmpp = new RemoteComponentManagerPostProcessor();
        rbmpp.setClassLoader(carClassLoader);
        rbmpp.setResourceManagerFactory(resourceManagerFactory);
        appContext.getBeanFactory().addBeanPostProcessor(rbmpp);
        DebugManagerBeanPostProcessor debugManagerBeanPostProcessor = new DebugManagerBeanPostProcessor();
        // debugRegistrar is an inherited field, not one set on this class.
        debugManagerBeanPostProcessor.setDebugRegistrar(debugRegistrar);
        appContext.getBeanFactory().addBeanPostProcessor(debugManagerBeanPostProcessor);
        // The parent is the very context being deployed into, and it is set before the factory is
        // registered as a singleton.
        resourceManagerFactory.setParentApplicationContext(appContext);
        appContext.getBeanFactory().registerSingleton("_resourceManagerFactory", resourceManagerFactory);
        appContext.getBeanFactory().registerSingleton("_contextResourceManagerFactory", applicationContextResourceManager);
        // From here on each service field becomes a named singleton. Each field must be non-null,
        // because registerSingleton refuses null objects.
        appContext.getBeanFactory().registerSingleton("CAR.MethodInvokerFactory", this.methodInvokerFactory);
        appContext.getBeanFactory().registerSingleton("Platform.ProductEventManager", productEventManager);
        appContext.getBeanFactory().registerSingleton("Platform.ProductSecurityManager", productSecurityManager);
        appContext.getBeanFactory().registerSingleton("Platform.ProductAclManager", productAclManager);
        appContext.getBeanFactory().registerSingleton("Platform.ProductServiceManager", productServiceManager);
        appContext.getBeanFactory().registerSingleton("Platform.LicenseFactory", licenseFactory);
        appContext.getBeanFactory().registerSingleton("Platform.PlatformInfo", platformInfo);
        appContext.getBeanFactory().registerSingleton("Platform.FileServerMetadataProvider", fileServerMetadataProvider);
        // One schedule manager is created per product name and bound to this context.
        // undeployItems removes it by the same name.
        ProductScheduleManager productScheduleManager = productScheduleManagerFactory.create(runtimeCarFile.getName(), appContext);
        appContext.getBeanFactory().registerSingleton("Platform.ProductScheduleManager", productScheduleManager);
        appContext.getBeanFactory().registerSingleton("Platform.FileBrowser", productFileBrowser);
        appContext.getBeanFactory().registerSingleton("Platform.AuditLogger", auditLogger);
        appContext.getBeanFactory().registerSingleton("Platform.AuditQueryService", auditQuerySearch);
        // The adapter hands beans only these three lookups. Because it reads the outer
        // typeRuntimeManager field on each call, a later setTypeRuntimeManager is seen by existing
        // beans.
        appContext.getBeanFactory().registerSingleton("Platform.TypeManager", new TypeManager() {
            @Override
            public Class getTypeClass(String typeName) throws TypeConverterException {
                return typeRuntimeManager.getTypeClass(typeName);
            }

            @Override
            public String getTypeName(Class typeClass) throws TypeConverterException {
                return typeRuntimeManager.getTypeName(typeClass);
            }

            @Override
            public String getDefaultPattern(String typeName) throws TypeConverterException {
                return typeRuntimeManager.getDefaultPattern(typeName);
            }
        });
        // Forwards both create variants and canConvert to conversionRuntimeManager. Beans
        // therefore reach conversion only through this narrow interface, never the runtime manager
        // itself.
        appContext.getBeanFactory().registerSingleton("Platform.TypeConverterFactory", new TypeConverterFactory() {

            public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException {
                return conversionRuntimeManager.create(fromTypeClass, toTypeClass);
            }

            @Override
            public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction action, Locale locale, String defaultValue, Map<String, Serializable> options) throws TypeConverterException {
                return conversionRuntimeManager.create(fromTypeClass, toTypeClass, action, locale, defaultValue, options);
            }

            @Override
            public boolean canConvert(Class fromClass, Class toClass) throws TypeConverterException {
                return conversionRuntimeManager.canConvert(fromClass, toClass);
            }
        });
        appContext.getBeanFactory().registerSingleton("Platform.DataMapFactory", this.dataMapFactory);
        // ConversionManager is used as a single-method interface. The lambda reads the
        // configuration on every call instead of capturing it once, so beans always get the
        // runtime manager's current configuration.
        appContext.getBeanFactory().registerSingleton("Platform.ConversionManager", (ConversionManager) () -> {
            return this.conversionRuntimeManager.getConversionConfiguration();
        });
        // Each URL is passed to fileServerRuntimeManager.preprocessUrl at call time, and the field
        // is read when the lambda runs rather than when it is registered.
        appContext.getBeanFactory().registerSingleton("Platform.URLPreprocessor", (URLPreprocessor) (url) -> {
            return this.fileServerRuntimeManager.preprocessUrl(url);
        });
        appContext.getBeanFactory().registerSingleton("Platform.DataSourceFactory", dataSourceFactory);
        appContext.getBeanFactory().registerSingleton("Platform.UnsecureDataSourceFactory", unsecureDataSourceFactory);
        appContext.getBeanFactory().registerSingleton("Platform.ObjectMapper", jsonObjectMapper);
        appContext.getBeanFactory().registerSingleton("Platform.ObjectDataBeanMapper", jsonDataBeanObjectMapper);
        appContext.getBeanFactory().registerSingleton("Platform.ResourceConnectionProvider", resourceConnectionProvider);
        // Beans receive this forwarding wrapper rather than the injected configurator. Only
        // createConnection and listConnectionNamesByType are exposed, and both pass their
        // arguments through unchanged.
        appContext.getBeanFactory().registerSingleton("Platform.ResourceConnectionConfigurator", new ResourceConnectionConfigurator() {
            @Override
            public void createConnection(ResourceConnectionType type, String connectionName, Boolean readOnly, Map<String, Serializable> options) throws ResourceConnectionException {
                resourceConnectionConfigurator.createConnection(type, connectionName, readOnly, options);
            }

            @Override
            public Collection<String> listConnectionNamesByType(String resourceConnectionTypeName) {
                return resourceConnectionConfigurator.listConnectionNamesByType(resourceConnectionTypeName);
            }
        });
        appContext.getBeanFactory().registerSingleton("Platform.SettingManager", settingManager);
        appContext.getBeanFactory().registerSingleton("Platform.NotificationDispatcher", notificationDispatcher);
        appContext.getBeanFactory().registerSingleton("Platform.IndexClientConfig", indexClientConfig);
        appContext.getBeanFactory().registerSingleton("Platform.IndexClientFactory", restClientFactory);
        appContext.getBeanFactory().registerSingleton("Platform.RemoteManagerProxyFactory", remoteManagerProxyFactory);
        // The same entityCacheFactory object is registered under two names,
        // "Platform.EntityCacheFactory" and "Platform.LockFactory". Beans asking for either one
        // get that instance.
        appContext.getBeanFactory().registerSingleton("Platform.EntityCacheFactory", entityCacheFactory);
        appContext.getBeanFactory().registerSingleton("Platform.LockFactory", entityCacheFactory);
        appContext.getBeanFactory().registerSingleton("Platform.JobExecutor", this.productJobExecutor);
        // httpClientFactory is inherited rather than injected through a setter here, so its value
        // comes from the parent deployment.
        appContext.getBeanFactory().registerSingleton("Platform.HttpClientFactory", this.httpClientFactory);
        appContext.getBeanFactory().registerSingleton("Platform.RemoteFileDownloader", this.remoteFileDownloader);


    }

    private void deployStages(GenericApplicationContext appContext) throws ClassNotFoundException {
        ClassLoader classLoader = appContext.getClassLoader();
        // Checked only when JVM assertions are enabled. Otherwise a null loader surfaces later as
        // an exception in createBeanDefinition.
        assert (classLoader != null) : "classLoader cannot be null";
        for (DeployedStageSpecification spec : runtimeCarFile.getStageSpecs()) {
            AbstractBeanDefinition bd;
            // A plain stage gets a new definition built from its class name and registered as
            // "Stage.<name>". A component stage reuses the definition already bound to its
            // component name, which must be an AbstractBeanDefinition or the cast fails.
            if (!spec.isComponentStage()) {
                bd = createBeanDefinition(classLoader, spec);
                getAppContext().registerBeanDefinition("Stage." + spec.getMetadata().getName(), bd);
            } else {
                // Looked up on the inherited context by component name. A missing name makes
                // Spring throw, and deployItems wraps that as a DeploymentException.
                bd = (AbstractBeanDefinition) getAppContext().getBeanDefinition(spec.getComponentName());
            }
            // Replaces whatever property values the definition held, including those of a reused
            // component definition, with one bean reference per declared dependency.
            bd.setPropertyValues(createPropertyValues(spec.getDependencies()));
            // A settings definition is added only when the stage declares a non-empty settings
            // class name. For example, stage "Foo" with settings class "a.B" gets "Settings.Foo"
            // alongside "Stage.Foo".
            if (spec.getMetadata().getSettingsClassname() != null
                    && spec.getMetadata().getSettingsClassname().length() > 0) {
                BeanDefinition sbd = createSettingsBeanDefinition(classLoader,
                        spec.getMetadata().getSettingsClassname().trim());
                getAppContext().registerBeanDefinition("Settings." + spec.getMetadata().getName(), sbd);
            }
        }
    }

    private MutablePropertyValues createPropertyValues(Map<String, String> dependencies) {
        MutablePropertyValues mpv = null;
        // A null or empty map yields null rather than an empty MutablePropertyValues, and that
        // null is what deployStages passes to setPropertyValues.
        if (dependencies != null && dependencies.size() > 0) {
            mpv = new MutablePropertyValues();
            for (String name : dependencies.keySet()) {
                String ref = dependencies.get(name);
                // Each map entry maps a property name to a bean name. The reference's false flag
                // resolves it in this bean factory, not its parent; for example {"resource":
                // "MyRes"} sets property "resource" to the bean "MyRes".
                mpv.addPropertyValue(name, new RuntimeBeanReference(ref, false));
            }
        }
        return mpv;
    }

    private AbstractBeanDefinition createBeanDefinition(ClassLoader cl, DeployedStageSpecification spec)
            throws ClassNotFoundException {
        // Loaded through the CAR's class loader. An unknown name throws ClassNotFoundException,
        // which propagates through deployStages to deployItems.
        Class beanClass = cl.loadClass(spec.getClassname());
        AbstractBeanDefinition bd = new RootBeanDefinition(beanClass);
        // Spring calls the named lifecycle methods only for classes implementing the matching
        // interface. An Initializable stage has "initialize" run after its properties are set, and
        // a Disposable one has "dispose" run on context shutdown.
        if (Initializable.class.isAssignableFrom(beanClass)) {
            bd.setInitMethodName("initialize");
        }
        if (Disposable.class.isAssignableFrom(beanClass)) {
            bd.setDestroyMethodName("dispose");
        }
        // A RootBeanDefinition is singleton-scoped by default. With lazy init off, the stage
        // instance is created eagerly when the context refreshes, not on first lookup.
        bd.setLazyInit(false);
        return bd;
    }

    private BeanDefinition createSettingsBeanDefinition(ClassLoader cl, String settingsClassname)
            throws ClassNotFoundException {
        Class beanClass = cl.loadClass(settingsClassname);
        AbstractBeanDefinition bd = new RootBeanDefinition(beanClass);
        // Prototype scope gives a fresh settings object on every getBean call. Spring never
        // pre-instantiates prototypes, so the lazy flag below does not change that.
        bd.setScope("prototype");
        bd.setLazyInit(true);
        return bd;
    }
}
