/*
 * Registers and unregisters Stage beans that carry the DataflowStage annotation. registerStage
 * builds a StageRegistration and hands it to the runtime manager, and also to the configuration
 * provider when the bean is a DynamicStage. createStageRegistration reads the annotation under the
 * stage's own class loader and loads the stage interface XML and the service exposure XML from the
 * classpath, validating each when a validator exists. It then assembles StageMetadata around a
 * configuration that wraps the stage. unregisterStage derives the name the same way and removes
 * the registration only while it still points at the same bean. The constructor arguments are
 * fixed once and shared by every registration this object makes.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.cdq.util.xml.SchemaValidator;
import com.g1.dcg.stage.DynamicStage;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageMetadataException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.g1.dcg.stage.annotations.ExposureSetting;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.Version;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.ServiceExposureBuilder;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.ServiceExposureSettings;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageProvider;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * An object to assist with stage registrations
 */
public class StageRegistrationSupport {

    private static final Logger logger = LoggerFactory.getLogger(StageRegistrationSupport.class);

    /**
     * Classpath locations of the schemas passed to the validator. Interface files are checked
     * against the first, exposure files against the second.
     */
    private static final String STAGE_INTERFACE_SCHEMA_PATH = "com/g1/dcg/stage/metadata/StageInterface-1.2.xsd";
    private static final String SERVICE_EXPOSURE_SETTINGS_SCHEMA_PATH = "com/g1/dcg/stage/metadata/ServiceExposureSettings-1.0.xsd";

    private String instanceName;
    private String productGroup;
    private DataSchema dataSchema;
    private String carName;
    private StageRuntimeManager stageRuntimeManager;
    private StageConfigurationProvider stageConfigurationProvider;
    /**
     * Stays null if construction fails. validateAndGetInputStream then skips validation instead of
     * failing.
     */
    private SchemaValidator schemaValidator;
    private String displayVersion;

    /**
     *
     * @param instanceName can be null
     */
    public StageRegistrationSupport(String instanceName, String productGroup, DataSchema dataSchema, String carName, StageRuntimeManager stageRuntimeManager, StageConfigurationProvider stageConfigurationProvider, String displayVersion) {
        this.instanceName = instanceName;
        this.productGroup = productGroup;
        this.dataSchema = dataSchema;
        this.carName = carName;
        this.stageRuntimeManager = stageRuntimeManager;
        this.stageConfigurationProvider = stageConfigurationProvider;
        this.displayVersion = displayVersion;

        // A failure here is logged and swallowed, so stages can still be registered, only without
        // schema validation.
        try {
            schemaValidator = new SchemaValidator();
        }
        catch (Exception e) {
            logger.error("Unable to create schema validator.  Schema validation not activated.", e);
        }
    }

    /**
     * Metadata is fully built before anything is registered, so a parse or validation exception
     * leaves both the runtime manager and the configuration provider untouched. A non-Stage bean
     * is rejected with IllegalArgumentException.
     */
    StageRegistration registerStage(Object bean) throws ClassNotFoundException, StageMetadataException, JAXBException, SAXException, IOException, TransformerException, StageRuntimeException {
        if (!(bean instanceof Stage)) {
            throw new IllegalArgumentException("Bean must be an instance of a com.g1.dcg.stage.Stage: " + bean.getClass().getName());
        }

        Stage stage = (Stage)bean;

        StageRegistration stageRegistration = createStageRegistration(stage);
        stageRuntimeManager.register(stageRegistration, false);

        // Only DynamicStage beans also go to the configuration provider, which receives the same
        // metadata object the runtime manager holds.
        if (stage instanceof DynamicStage){
            stageConfigurationProvider.registerStage(stageRegistration.getMetadata(), false);
        }

        return stageRegistration;
    }

    void unregisterStage(Object bean, boolean deleted) {
        if (!(bean instanceof Stage)) {
            throw new IllegalArgumentException("Bean must be an instance of a com.g1.dcg.stage.Stage: " + bean.getClass().getName());
        }

        DataflowStage stageAnnotation = bean.getClass().getAnnotation(DataflowStage.class);
        // Uses the same naming rule as createStageRegistration, so the lookup finds the entry this
        // bean produced.
        String stageName = getStageName(stageAnnotation.name());

        StageRegistration registration = stageRuntimeManager.getRegisteredStage(stageName);
        if (registration != null && registration.getConfiguration() != null && registration.getConfiguration() instanceof StageProvider) {
            Object currentRegisteredStage = ((StageProvider)registration.getConfiguration()).getStage();
            // This is an identity check. If another bean has since been registered under the same
            // name, that newer registration is left in place.
            if (currentRegisteredStage == bean) {
                stageRuntimeManager.unregister(stageName);
                Stage stage = (Stage)bean;
                if (stage instanceof DynamicStage){
                    stageConfigurationProvider.unregisterResourceStage(registration.getMetadata(), deleted);
                }
            }
        }
    }

    /**
     * The context class loader is switched to the stage's loader so the class and its XML
     * resources resolve from the stage's own loader. The finally block restores the previous
     * loader even when loading or parsing throws.
     */
    private StageRegistration createStageRegistration(Stage stage) throws ClassNotFoundException, StageMetadataException, JAXBException, SAXException, IOException, TransformerException {
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();

        try {
            Thread.currentThread().setContextClassLoader(stage.getClass().getClassLoader());
            String stageClassName = stage.getClass().getName();
            Class<?> stageClass = Thread.currentThread().getContextClassLoader().loadClass(stageClassName);

            //----create the annotation metadata---------------
            DataflowStage stageAnnotation = stageClass.getAnnotation(DataflowStage.class);
            if (stageAnnotation != null) {
                StageMetadata metadata = new StageMetadata();
                // The name can carry the instance suffix, while the type name keeps the raw
                // annotation value. For example, annotation "Geocode" with instance "US" gives
                // name "Geocode.US" and type name "Geocode".
                metadata.setName(getStageName(stageAnnotation.name()));
                metadata.setTypeName(stageAnnotation.name());
                // A null product group is replaced by "Other Services". An empty string is kept as
                // it is.
                metadata.setProductGroup(productGroup != null ? productGroup : "Other Services");
                metadata.setCarName(carName);
                metadata.setPaletteItem(stageAnnotation.isPalette());
                metadata.setService(stageAnnotation.isService());
                metadata.setPassthrough(stageAnnotation.isPassthrough());
                metadata.setLicenseModule(stageAnnotation.licenseModule());
                metadata.setAllowDynamicInputPorts(stageAnnotation.allowDynamicInputPorts());
                metadata.setAllowDynamicOutputPorts(stageAnnotation.allowDynamicOutputPorts());
                metadata.setReportable(stageAnnotation.isReportable());
                metadata.setRemotable(stageAnnotation.remotable());
                // An empty annotation version falls back to the display version given at
                // construction.
                String stageVersion = stageAnnotation.version().isEmpty() ? displayVersion : stageAnnotation.version();
                metadata.setVersion(new Version(stageVersion));

                // Never null here, because a missing interface resource yields an empty
                // StageInterface.
                StageInterface stageInterface = unmarshallStageInterface(stageClassName, stageAnnotation.stageInterface());
                // Make any updates to the stageInterface, from the Stage object passed in
                if (stage instanceof DynamicStage) {
                    ((DynamicStage) stage).updateInterface(stageInterface);
                    // The name is reset after updateInterface so the interface name matches the
                    // registered name, whatever updateInterface set.
                    stageInterface.setName(metadata.getName());
                }
                metadata.setStageInterface(stageInterface);

                // Null means no exposure XML was found, which triggers translation of the
                // annotation's older exposure settings.
                ServiceExposureSettings serviceExposureSettings = unmarshalExposureSettings(stageClassName, stageAnnotation.serviceExposureSettings());
                if (serviceExposureSettings != null) {
                    metadata.setServiceExposures(serviceExposureSettings.getServiceExposures());
                } else {
                    // translate older ExposureSettings into service exposures
                    Map<String, String> exposureSettings = new HashMap<String, String>();
                    // If the same setting name appears twice, the later entry in the annotation
                    // array overwrites the earlier one in the map.
                    for (ExposureSetting exposureSetting : stageAnnotation.exposureSettings()) {
                        exposureSettings.put(exposureSetting.name(), exposureSetting.value());
                    }

                    // Only these two keys are honoured. Boolean.valueOf enables an exposure only
                    // for "true" in any letter case, so a value like "yes" or "1" leaves it off.
                    if (exposureSettings.get("SOAP.Enabled") != null && Boolean.valueOf(exposureSettings.get("SOAP.Enabled"))) {
                        metadata.addServiceExposure(ServiceExposureBuilder.createDefaultSOAP());
                    }
                    if (exposureSettings.get("REST.GET.Enabled") != null && Boolean.valueOf(exposureSettings.get("REST.GET.Enabled"))) {
                        metadata.addServiceExposure(ServiceExposureBuilder.createDefaultREST());
                    }
                    
                }

                String[] tablenames = stageAnnotation.tables();

                // A schema is attached only when a base data schema was supplied and the
                // annotation lists at least one table. Its name is the stage name plus "Schema",
                // for example "Geocode.USSchema".
                if (dataSchema != null && tablenames.length > 0) {
                    DataSchema schema = dataSchema.newInstance(Arrays.asList(tablenames));
                    schema.setName(metadata.getName() + "Schema");
                    metadata.setSchema(schema);
                }

                //create the registration config
                Class settingsClass = getSettingsClass(stageAnnotation);
                AnnotatedStageRegistrationConfiguration config = new AnnotatedStageRegistrationConfiguration(stage, settingsClass);
                // The settings class name is null when the annotation leaves the settings class at
                // its default.
                metadata.setSettingsClassname(settingsClass != null ? settingsClass.getName() : null);
                return new StageRegistration(metadata, config);
            }
            else {
                throw new IllegalArgumentException("Unable to load metadata from stage class with no " + DataflowStage.class.getName() + " annotation");
            }
        }
        finally {
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
    }

    private Class getSettingsClass(DataflowStage stageAnnotation) {
        Class settingsClass = stageAnnotation.settingsClass();
        // A settings class equal to the DataflowStage.DEFAULT_CLASS sentinel is reported as null
        // rather than returned.
        if (!((settingsClass) == (DataflowStage.DEFAULT_CLASS.class))) {
            return settingsClass;
        }
        return null;
    }

    /**
     * A non-empty annotation value is used directly as the resource path. Otherwise the path comes
     * from the class name, so "com.x.MyStage" becomes "com/x/MyStage.xml". A missing resource
     * produces an empty StageInterface instead of an error.
     */
    private StageInterface unmarshallStageInterface(String stageClassName, String stageInterfaceMetadata) throws JAXBException, SAXException, IOException, TransformerException{

        InputStream stageinterfaceFile;
        if(stageInterfaceMetadata != null && !(stageInterfaceMetadata.equals(""))){
            stageinterfaceFile = validateAndGetInputStream(stageInterfaceMetadata, STAGE_INTERFACE_SCHEMA_PATH);
        }
        else {
            String stageInterfaceResourceName = stageClassName.replace('.', '/');
            stageinterfaceFile = validateAndGetInputStream(stageInterfaceResourceName + ".xml", STAGE_INTERFACE_SCHEMA_PATH);
        }
        if (stageinterfaceFile != null) {
            JAXBContext context = JAXBContext.newInstance(StageInterface.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // Unmarshalling with the declared type lets JAXB bind the root element to
            // StageInterface without relying on a root-element annotation.
            JAXBElement<StageInterface> jaxbElement = unmarshaller.unmarshal(new StreamSource(stageinterfaceFile), StageInterface.class);
            return jaxbElement.getValue();
        }
        else {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to find stage interface file for stage " + stageClassName + ". Using empty instance.");
            }
            return new StageInterface();
        }
    }

    /**
     * Resolves the resource like unmarshallStageInterface but with the "-exposure.xml" suffix. It
     * returns null rather than an empty object when nothing is found, so the caller can fall back
     * to the annotation settings.
     */
    private ServiceExposureSettings unmarshalExposureSettings(String stageClassName, String serviceExposureSettings) throws JAXBException, SAXException, IOException, TransformerException{

        InputStream exposureSettingsFile;
        if(serviceExposureSettings != null && !(serviceExposureSettings.equals(""))){
            exposureSettingsFile = validateAndGetInputStream(serviceExposureSettings, SERVICE_EXPOSURE_SETTINGS_SCHEMA_PATH);
        }
        else {
            String serviceExposureSettingsResourceName = stageClassName.replace('.', '/');
            exposureSettingsFile = validateAndGetInputStream(serviceExposureSettingsResourceName + "-exposure.xml", SERVICE_EXPOSURE_SETTINGS_SCHEMA_PATH);
        }
        if (exposureSettingsFile != null) {
            JAXBContext context = JAXBContext.newInstance(ServiceExposureSettings.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            JAXBElement<ServiceExposureSettings> jaxbElement = unmarshaller.unmarshal(new StreamSource(exposureSettingsFile), ServiceExposureSettings.class);
            return jaxbElement.getValue();
        }
        else {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to find stage interface file for stage " + stageClassName + ". Using empty instance.");
            }
            return null;
        }
    }

    /**
     * The resource is opened twice because validation consumes the first stream, so a fresh stream
     * is returned for unmarshalling. A missing resource makes both lookups return null, and the
     * caller treats that as absent. Validation failures surface as SAXException.
     */
    private InputStream validateAndGetInputStream(String resourceName, String schemaName) throws SAXException, IOException, TransformerException
    {
        InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
        if (inputStream != null && schemaValidator != null)
        {
            schemaValidator.validate(inputStream, schemaName);
        }

        return Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
    }

    /**
     * Both parts non-empty gives annotation name, ".", then instance, for example "Geocode.US". An
     * empty annotation name with an instance gives just the instance, as in "US". A null or empty
     * instance gives the annotation name alone. When both are empty, IllegalArgumentException is
     * thrown.
     */
    private String getStageName(String stageAnnotationName)
    {
        if ((instanceName != null && !instanceName.isEmpty()) || !stageAnnotationName.isEmpty()) {
            return instanceName != null && !instanceName.isEmpty() ? stageAnnotationName + (!stageAnnotationName.isEmpty() ? "." : "") + instanceName : stageAnnotationName;
        }
        else {
            throw new IllegalArgumentException("both instanceName and stageAnnotationName cannot be empty or null");
        }

    }
}
