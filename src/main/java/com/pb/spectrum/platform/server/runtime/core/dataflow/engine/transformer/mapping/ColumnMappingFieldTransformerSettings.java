/*
 * JAXB-bound settings holding the ordered list of column name pairs for the column-mapping
 * transformer.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.mapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "ColumnMappingFieldTransformerSettings", namespace = "http://transformer.g1.com/columnMapping")
@XmlType(name = "ColumnMappingFieldTransformerSettings", namespace = "http://transformer.g1.com/columnMapping")
public class ColumnMappingFieldTransformerSettings {
    /**
     * Starts empty, so a document without pairs yields a transformer that changes nothing. Only a
     * setter call with null would make the getter return null.
     */
    private List<ColumnMapping> columnMappings = new ArrayList<ColumnMapping>();

    /**
     * The list is wrapped in a columnMappings element with no namespace, one columnMapping element
     * per pair, unlike the namespaced root element.
     */
    @XmlElementWrapper(name = "columnMappings", namespace = "")
    @XmlElement(name = "columnMapping")
    public List<ColumnMapping> getColumnMappings() {
        return columnMappings;
    }

    public void setColumnMappings(List<ColumnMapping> columnMappings) {
        this.columnMappings = columnMappings;
    }
}
