package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Defines a module definition
 * including the list of stages contained in the module.
 */
public class ModuleDefinition {

    /**
     * Holds the name of the module to which this module definition belongs.
     */
    private String name;

    /**
     * Holds the set of stages contained in this module.
     */
    private List stages = new ArrayList();

    /**
     * Gets the name of the module to which this module definition belongs.
     *
     * @return the name of the module to which this module definition belongs.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the module to which this module definition belongs.
     *
     * @param name the name of the module to which this module definition belongs.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Adds a stage to the list of stages that are contained in this module.
     *
     * @param stageLicense contains stage information for the stage to be added.
     */
    public void addStage(StageLicense stageLicense) {
        stages.add(stageLicense);
    }

    /**
     * Get the stage license for a particular stage in this module.
     *
     * @param stageName name of the stage for which license info is required.
     * @return the stage license, or null if the stage is not in this module.
     */
    public StageLicense getStageLicense(String stageName) {
        StageLicense stageLicense;
        Iterator iterStageLicenses = stages.iterator();
        while (iterStageLicenses.hasNext()) {
            stageLicense = (StageLicense) iterStageLicenses.next();
            if (stageLicense.getStageName().equals(stageName)) {
                return stageLicense;
            }
        }
        return null;
    }
}
