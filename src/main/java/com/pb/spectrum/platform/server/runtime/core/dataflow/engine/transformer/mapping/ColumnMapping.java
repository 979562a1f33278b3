/*
 * A JAXB-bound pair that maps one column's original name to a new name.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.mapping;

import javax.xml.bind.annotation.XmlType;

/**
 * The XML type name sits in its own namespace, and propOrder writes originalName before newName.
 */
@XmlType(name = "ColumnMapping", namespace = "http://transformer.g1.com/columnMapping", propOrder = {"originalName", "newName"})
public class ColumnMapping {
    private String originalName;
    private String newName;

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }
}
