/*
 * Registers a deployment's data schema with the ReportRuntimeManager under the name returned by
 * the deployment's application context display name, and unregisters that name on uninstall. The
 * manager is injected through the setter and must be set before either call.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.report;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.RuntimeCarDeployment;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;

/**
 * Installer for DataSchema
 *
 */
public class DataSchemaRuntimeInstaller implements Installer {

    private ReportRuntimeManager reportRuntimeManager;

    /**
     * Setter for reportRuntimeManager
     *
     * @param runtimeMgr
     *            runtime manager
     */
    public void setReportRuntimeManager(ReportRuntimeManager runtimeMgr) {
        this.reportRuntimeManager = runtimeMgr;
    }

    @Override
    public boolean accepts(Object o) {
        return o instanceof RuntimeCarDeployment;
    }

    @SystemMethod
    @Override
    public void install(Object o) throws DeploymentException {
        try {
            RuntimeCarDeployment carDeployment = (RuntimeCarDeployment) o;
            DataSchema dataSchema = carDeployment.getDataSchema();
            // A deployment without a data schema is skipped without error.
            if (dataSchema != null) {// TODO should we throw an exception
                                     // otherwise?
                String name = carDeployment.getAppContext().getDisplayName();
                reportRuntimeManager.registerDataSchema(name, dataSchema);
            }
        } catch (ReportRuntimeException e) {
            // Only ReportRuntimeException is wrapped; a ClassCastException from a wrong argument
            // or any other runtime exception passes through unchanged.
            throw new DeploymentException(e);
        }
    }

    @Override
    public void uninstall(Object o) {
        RuntimeCarDeployment carDeployment = (RuntimeCarDeployment) o;
        // Unregisters by display name even when install registered nothing because the schema was
        // null; the name must match the one install used.
        String name = carDeployment.getAppContext().getDisplayName();// TODO
                                                                     // use
                                                                     // carDeployment.getName()?
        reportRuntimeManager.unregisterDataSchema(name);
    }
}
