/*
 * Looks in a product module's directory for three optional override files: Java system properties,
 * environment variables and JVM arguments. It parses each file with its own parser and copies
 * whatever was found into one ProductResourceFileOverrides bean. The result is null when the
 * directory is missing or none of the files supplied a value. When at least one value was found,
 * each file gets a .bak suffix so a later call does not apply it again. Any failure reaches the
 * caller wrapped in ProductResourceRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.resource.impl;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceFileOverrides;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductResourceFileOverrideManager {
    
    private static final Logger logger = LoggerFactory.getLogger(ProductResourceFileOverrideManager.class);
    
    /**
     * Gets file overrides
     * 
     * @param moduleDir The root directory for the product resources
     * @return ProductResourceFileOverrides
     * @throws ProductResourceRuntimeException
     */
    public ProductResourceFileOverrides getFileOverrides(File moduleDir, String product, String module) throws ProductResourceRuntimeException {
        // Every exception from parsing, renaming or the bean, including IOException, is wrapped
        // here, so callers handle a single exception type.
        try {
            ProductResourceFileOverrides overrides = null;
            // A missing module directory returns null at once, and no file is read or renamed.
            if (moduleDir.exists()) {
                overrides = new ProductResourceFileOverrides();
                // Decides the outcome at the end: stays false unless at least one of the three
                // parsers reports overrides.
                boolean changesMade = false;
                
                PropertyFileParser javaPropertyParser = new PropertyFileParser(new File(moduleDir, "java.properties")).parse();
                PropertyFileParser envPropertyParser = new PropertyFileParser(new File(moduleDir, "env.properties")).parse();
                // All three files are parsed before any result is used, each under a fixed name
                // inside moduleDir.
                VmArgFileParser vmArgParser = new VmArgFileParser(new File(moduleDir, "java.vmargs")).parse();
                
                // Values are just stuffed into a bean.
                if (javaPropertyParser.hasOverrides()) {
                    overrides.setJavaProperties(javaPropertyParser.getProperties());
                    changesMade = true;
                }
                if (envPropertyParser.hasOverrides()) {
                    overrides.setEnvironmentVariables(envPropertyParser.getProperties());
                    changesMade = true;
                }
                if (vmArgParser.hasOverrides()) {
                    overrides.setVmargs(vmArgParser.getVmargs());
                    // The memory limits are set apart from the vmargs string because the parser
                    // takes the -Xmx and -Xms entries out of it; either value is 0 when its entry
                    // is absent.
                    overrides.setMaximumMemory(vmArgParser.getMaxMemory());
                    overrides.setMinimumMemory(vmArgParser.getMinMemory());
                    changesMade = true;
                }
                
                if (!changesMade) {
                    // If there were no overrides set,
                    // set ProductResourceFileOverrides object to null
                    overrides = null;
                }
                else {
                    logger.info("Overriding product resource configurations for " + product + ":" + module);
                    // After successfully parsing the files, rename so they are not parsed again
                    javaPropertyParser.rename(".bak");
                    envPropertyParser.rename(".bak");
                    vmArgParser.rename(".bak");
                }
            }
            return overrides;
            
        }
        catch(Exception e) {
            throw new ProductResourceRuntimeException(e);
        }
    }

}
