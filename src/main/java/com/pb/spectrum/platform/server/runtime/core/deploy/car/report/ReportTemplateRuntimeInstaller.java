/*
 * Registers every report template specification of a RuntimeCarDeployment with the
 * ReportRuntimeManager and unregisters the same specifications on uninstall. The manager is set
 * through the setter and must be present before either call. A null template collection means
 * nothing to do in either direction.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.report;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.RuntimeCarDeployment;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;

import java.util.Collection;

/**
 * Installer for ReportTemplateSpecifications
 *
 */
public class ReportTemplateRuntimeInstaller implements Installer {

    private ReportRuntimeManager reportRuntimeManager;

    /**
     * Setter for reportRuntimeManager
     * 
     * @param reportRuntimeManager
     *            report runtime manager
     */
    public void setReportRuntimeManager(ReportRuntimeManager reportRuntimeManager) {
        this.reportRuntimeManager = reportRuntimeManager;
    }

    @Override
    public boolean accepts(Object o) {
        return o instanceof RuntimeCarDeployment;
    }

    @SystemMethod
    @Override
    public void install(Object o) throws DeploymentException {
        assert (o instanceof RuntimeCarDeployment);
        RuntimeCarDeployment deployment = (RuntimeCarDeployment) o;
        Collection<ReportTemplateSpecification> reportSpecs = deployment.getReportTemplateSpecifications();
        if (reportSpecs != null) {
            // Any exception from one registration stops the loop and is wrapped in a
            // DeploymentException; templates registered before it remain registered.
            try {
                for (ReportTemplateSpecification spec : reportSpecs) {
                    reportRuntimeManager.registerTemplate(spec);
                }
            } catch (Exception e) {
                throw new DeploymentException(e);
            }
        }
    }

    @Override
    public void uninstall(Object o) throws DeploymentException {
        assert (o instanceof RuntimeCarDeployment);
        // Unlike install, the cast sits inside the try, but only ReportRuntimeException is caught,
        // so a ClassCastException still escapes unwrapped.
        try {
            RuntimeCarDeployment deployment = (RuntimeCarDeployment) o;
            Collection<ReportTemplateSpecification> reportSpecs = deployment.getReportTemplateSpecifications();
            if (reportSpecs != null) {
                // Unregisters the same specification objects that install registered; the first
                // ReportRuntimeException ends the loop and leaves later templates registered.
                for (ReportTemplateSpecification spec : reportSpecs) {
                    reportRuntimeManager.unregisterTemplate(spec);
                }
            }
        } catch (ReportRuntimeException e) {
            throw new DeploymentException(e);
        }
    }
}
