/*
 * Reads a CAR, either an unpacked directory or a packed archive, into lists of stage
 * specifications, report templates and monitor URLs. The constructor resolves a base URL and the
 * manifest, takes the version and vendor from the manifest, then runs the build steps in a fixed
 * order. processEntry sorts entry paths into three lists and records the schema entry, and the
 * later build steps read those lists. buildSchema must run before buildSpecLists, because
 * updateDataSchema attaches a schema only when carSchema is already set. Any exception during
 * construction is wrapped in a DeploymentException naming the CAR URL.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.cdq.util.XMLUtil;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.common.deploy.car.CARVerifier;
import com.pb.spectrum.platform.server.common.deploy.car.CarFile;
import com.pb.spectrum.platform.server.common.deploy.car.component.ComponentDeployment;
import com.pb.spectrum.platform.server.common.deploy.car.component.ComponentDeploymentBuilderFactory;
import com.pb.spectrum.platform.server.common.deploy.car.component.DeployedStageSpecification;
import com.pb.spectrum.platform.server.common.deploy.car.component.builder.BuildException;
import com.pb.spectrum.platform.server.common.deploy.car.component.builder.Builder;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.deploy.car.stage.Version;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.common.reporting.ReportType;
import com.pb.spectrum.platform.server.config.api.connection.metadata.ResourceConnectionMetadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Reads a CAR and builds its stage specifications, report templates and monitor entries.
 */
public class RuntimeCARFile extends CarFile {

    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(RuntimeCARFile.class);

    /**
     * Prefix of stage specification entries. It is built with File.separator, so it matches only
     * entry paths that use the platform separator.
     */
    private static final String SPEC_DIR = "CAR-INF" + File.separator + "components" + File.separator;

    /**
     * Prefix of monitor entries; getMonitorMap strips it from each path to form the map key.
     */
    private static final String MONITOR_DIR = "CAR-INF" + File.separator + "monitor" + File.separator;

    /**
     * Taken from the manifest and stamped on every stage spec in buildSpecLists; it stays null
     * when no manifest was found.
     */
    private Version carVersion;

    private ResourceConnectionMetadata resourceConnectionMetadata;

    /**
     * Filled by processEntry and read by buildSpecLists, one component deployment per path.
     */
    private List<String> specEntries = new ArrayList<>();

    private List<String> monitorEntries = new ArrayList<>();

    private List<String> reportTemplateEntries = new ArrayList<>();

    /**
     * Null until buildSpecLists runs, so getStageSpecs returns null only if construction stopped
     * before that step.
     */
    private List<DeployedStageSpecification> stageSpecList;

    private List<ReportTemplateSpecification> reportTemplateList;

    /**
     * Reads the manifest and the component entries of the CAR.
     *
     * @param carMetadata    metadata of the CAR
     * @param url            location of the CAR file or directory
     * @param cl             class loader of the CAR
     * @param objectMapper   JSON mapper
     * @param defaultVersion manifest version that is replaced by {@code defaultDisplay}
     * @param defaultDisplay version shown in place of {@code defaultVersion}
     * @throws DeploymentException if the CAR cannot be read
     */
    RuntimeCARFile(CarMetadata carMetadata, URL url, ClassLoader cl, ObjectMapper objectMapper, String defaultVersion,
                   String defaultDisplay) throws DeploymentException {

        super(carMetadata, url, cl, objectMapper);

        try {
            this.carMetaData = carMetadata;
            this.objectMapper = objectMapper;

            carClassLoader = cl;

            carFile = CARVerifier.toFile(url);

            // For an unpacked directory the URL itself is the base, and the manifest is read only
            // if the file exists; otherwise the version and vendor are not set.
            if (carFile.isDirectory()) {
                baseURL = url;
                File manifestFile = new File(carFile, META_DIR + "MANIFEST.MF");
                if (manifestFile.exists()) {
                    try (InputStream inputStream = new FileInputStream(manifestFile)) {
                        manifest = new Manifest(inputStream);
                    }
                }
            } else {
                // A packed CAR gets a jar URL, e.g. file:/d/a.car becomes jar:file:/d/a.car!/, so
                // later relative entry paths resolve inside the archive.
                baseURL = new URL("jar", "", url + "!/");
                try (JarFile jarFile = new JarFile(carFile)) {
                    manifest = jarFile.getManifest();
                }
            }

            if (manifest != null) {
                String versionString =
                  manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION.toString());
                // equals on defaultVersion returns false for a missing attribute, so a null
                // version falls through to "Unknown"; defaultVersion itself must not be null.
                if (defaultVersion.equals(versionString)) {
                    versionString = defaultDisplay;
                }
                // E.g. a manifest version equal to defaultVersion is shown as defaultDisplay, and
                // a missing one becomes Version("Unknown").
                carVersion = (versionString != null) ? new Version(versionString) : new Version("Unknown");
                String vendorString =
                    manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VENDOR.toString());
                vendor = (vendorString != null) ? vendorString : "UNKNOWN";
            }

            name = carMetaData.getName();

            if (logger.isDebugEnabled()) {
                logger.debug("CAR Name=" + this.name);
            }

            // Order matters: the schema must exist before stage specs are built, since each spec
            // takes its schema from carSchema.
            buildConnectionMetadata();
            buildEntryLists();
            buildSchema();
            buildSpecLists();
            buildReportTemplateList();

        } catch (Exception e) {
            // Any failure, including a bad spec or missing stage deployment, aborts the whole CAR
            // here.
            throw new DeploymentException("Error creating CAR: " + url, e);
        }
    }

    /**
     * Retrieves DataSchema.
     *
     * @return DataSchema
     */
    DataSchema getDataSchema() {
        return carSchema;
    }

    /**
     * Sorts a CAR entry path into the list for its kind of component file.
     *
     * @param path - path of the entry within the CAR.
     */
    @Override
    protected void processEntry(String path) {
        // Checked in order: spec prefix, then monitor prefix, then report prefix; a path matching
        // none is ignored.
        if (path.startsWith(SPEC_DIR)) {
            specEntries.add(path);
        } else if (path.startsWith(MONITOR_DIR)) {
            monitorEntries.add(path);
        } else if (path.startsWith(REPORT_DIR)) {
            // Under the report directory only .jrxml templates and a file ending in tables.xml are
            // kept; if several match tables.xml, the last one seen wins.
            if (path.endsWith(".jrxml")) {
                reportTemplateEntries.add(path);
            } else if (path.endsWith("tables.xml")) {
                carSchemaEntry = path;
            }
        }
    }

    List<DeployedStageSpecification> getStageSpecs() {
        return stageSpecList;
    }

    List<ReportTemplateSpecification> getReportTemplates() {
        return reportTemplateList;
    }

    ResourceConnectionMetadata getResourceConnectionMetadata() {
        return resourceConnectionMetadata;
    }

    private void buildReportTemplateList() {

        reportTemplateList = new ArrayList<>();
        // Each template is read independently: a failure is logged and that template skipped, so
        // one bad template does not stop deployment.
        for (String path : reportTemplateEntries) {

            try {
                URL url = new URL(baseURL, path);
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                IOUtils.copy(url.openStream(), output);

                ReportTemplateSpecification rptSpec = new ReportTemplateSpecification();
                // The whole template is held in memory as bytes, with the CAR's class loader so it
                // can resolve CAR classes.
                rptSpec.setTemplate(output.toByteArray());
                rptSpec.setTemplateClassLoader(this.carClassLoader);
                rptSpec.setType(ReportType.Deployed);

                reportTemplateList.add(rptSpec);

            } catch (Exception e) {
                logger.error("Error reading report template file", e);
            }
        }
    }

    private void buildSchema() throws IOException {
        URL url;
        // Without a tables.xml entry carSchema stays unset and updateDataSchema leaves every stage
        // without a schema.
        if (carSchemaEntry != null) {
            url = new URL(baseURL, carSchemaEntry);
            carSchema = new DataSchema(url.openStream());
        }
    }

    /**
     * Unlike report templates, any unreadable or unbuildable spec throws and fails the whole CAR.
     */
    private synchronized void buildSpecLists() throws MalformedURLException, CARException, BuildException {
        stageSpecList = new ArrayList<>();
        for (String specEntry : specEntries) {
            ComponentDeployment componentDeployment = loadCARDeployment(specEntry);
            for (Object stageSpecObject : componentDeployment.getStageSpecifications()) {
                DeployedStageSpecification stageSpec = (DeployedStageSpecification) stageSpecObject;
                // The CAR version overrides whatever version the spec metadata held.
                stageSpec.getMetadata().setVersion(this.carVersion);
                updateDataSchema(stageSpec);
                stageSpecList.add(stageSpec);
            }
        }
    }

    private void buildConnectionMetadata() throws MalformedURLException, JAXBException {
        URL connectionMetadataUrl = new URL(baseURL, CONNECTION_META_DIR + "rcm.xml");
        File connectionMetadataFile;
        try {
            // toFile is used to test for the file on disk; when it throws,
            // resourceConnectionMetadata stays null.
            connectionMetadataFile = CARVerifier.toFile(connectionMetadataUrl);
        } catch (DeploymentException e) {
            return; // a packed CAR: no such file
        }

        // The file is optional; without it resourceConnectionMetadata stays null.
        if (connectionMetadataFile.exists()) {
            JAXBContext ctx = JAXBContext.newInstance(ResourceConnectionMetadata.class);
            Unmarshaller unmarshaller = ctx.createUnmarshaller();
            resourceConnectionMetadata = (ResourceConnectionMetadata) unmarshaller.unmarshal(connectionMetadataFile);
        }
    }

    private void updateDataSchema(DeployedStageSpecification stageSpec) {
        // Only stages that list table names get a schema, built from the CAR schema for those
        // tables; e.g. stage "Match" gets a schema named "MatchSchema".
        if (carSchema != null && stageSpec.getTablenames() != null) {
            DataSchema stageSchema = carSchema.newInstance(stageSpec.getTablenames());
            stageSchema.setName(stageSpec.getMetadata().getName() + "Schema");
            stageSpec.getMetadata().setSchema(stageSchema);
        }
    }

    private ComponentDeployment loadCARDeployment(String specEntry) throws MalformedURLException,
      CARException, BuildException {

        URL url = new URL(baseURL, specEntry);
        Document document = getXMLDocument(url);

        // The factory chooses a builder from the parsed document; a null build result is turned
        // into a CARException.
        Builder builder = ComponentDeploymentBuilderFactory.make(document, carMetaData);
        ComponentDeployment componentDeployment = (ComponentDeployment) builder.build();
        if (componentDeployment == null) {
            throw new CARException("Error creating component specification.");
        }

        return componentDeployment;
    }

    /**
     * Builds a new map on each call from the recorded monitor paths.
     */
    Map<String, URL> getMonitorMap() {

        Map<String, URL> monitors = new HashMap<>();

        for (String path : monitorEntries) {

            try {
                // E.g. the entry MONITOR_DIR + "jobs.xml" gives key "jobs"; a name without .xml
                // keeps its full name, and a later duplicate key replaces the earlier URL.
                String key = path.substring(MONITOR_DIR.length());
                if (key.endsWith(".xml")) {
                    key = key.substring(0, key.length() - 4);
                }
                URL url = new URL(baseURL, path);
                monitors.put(key, url);

            } catch (MalformedURLException e) {
                // A bad path is logged and skipped, so the map holds only the entries that
                // produced a URL.
                logger.error("Error creating export URL", e);
            }
        }

        return monitors;
    }

    /**
     * Parses the XML file at the given URL into a DOM Document.
     *
     * @param url location of the XML file
     * @return the parsed document
     * @throws CARException if the file cannot be read or parsed
     */
    private Document getXMLDocument(URL url) throws CARException {

        Document document = null;
        try {
            // Any read or parse failure is rethrown as a CARException with the original message
            // and cause.
            document = XMLUtil.createDocument(url.openStream());
        } catch (Exception e) {
            throw new CARException(e.getMessage(), e);
        }

        return document;
    }
}
