package com.pb.spectrum.platform.server.runtime.core.resource.impl;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertyFileParser extends AbstractFileParser {

    private Map<String, String> properties;

    public PropertyFileParser(File file) {
        super(file);
    }
    
    /**
     * Parse and load properties
     * @return This parser
     * @throws IOException
     */
    public PropertyFileParser parse() throws IOException {
        if (getFile().exists()) {
            Map<String, String> propertyMap = new HashMap<>();
            try (FileReader reader = new FileReader(getFile())) {
                Properties properties = new Properties();
                properties.load(reader);
                properties.forEach((k, v) -> {
                    propertyMap.put((String)k, (String)v);
                });
            }
            this.properties = propertyMap;
        }
        return this;
    }
    
    /**
     * Gets properties
     * @return The properties read in from the file
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Checks if the file contains any overrides
     * @return True if overrides were found, otherwise false
     */
    public boolean hasOverrides() {
        return properties != null;
    }

}
