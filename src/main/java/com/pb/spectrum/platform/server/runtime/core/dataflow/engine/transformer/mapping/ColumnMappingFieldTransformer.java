/*
 * Renames keys in a record map using one fixed set of original-to-new column name pairs. The
 * constructor turns the settings' pair list into a Mapping, and each transform call looks up every
 * original name that has a pair. Values found under original names move to their new names.
 * Duplicate original names in the settings keep only the last new name.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.mapping;

import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformer;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerException;

import java.util.HashMap;
import java.util.Map;

public class ColumnMappingFieldTransformer implements FieldTransformer {
    private Mapping mapping;

    public ColumnMappingFieldTransformer(ColumnMappingFieldTransformerSettings settings) throws FieldTransformerException {
        Map<String, String> columnMappings = new HashMap<String, String>();
        for (ColumnMapping columnMapping : settings.getColumnMappings()) {
            columnMappings.put(columnMapping.getOriginalName(), columnMapping.getNewName());
        }
        this.mapping = new Mapping(columnMappings);
    }

    @Override
    public void transform(Map<String, Object> data) throws FieldTransformerException {
        // An empty mapping leaves the data untouched and skips building the temporary map.
        if (mapping.getOriginalNames().size() > 0) {
            // Renamed values are gathered here and added only after all removals. This makes a
            // swap work: with a→b and b→a on {a:1,b:2}, newValues becomes {b:1,a:2}, both keys are
            // removed, and putAll gives {a:2,b:1}.
            Map<String, Object> newValues = new HashMap<String, Object>();
            for (String originalName : mapping.getOriginalNames()) {
                // containsKey rather than a null check, so a key holding null is still renamed. A
                // new name equal to an unmapped existing key overwrites that key's value in
                // putAll.
                if (data.containsKey(originalName)) {
                    String newName = mapping.getNewName(originalName);
                    newValues.put(newName, data.get(originalName));
                    data.remove(originalName);
                }
            }
            data.putAll(newValues);
        }
    }

    @Override
    public ColumnMappingFieldTransformer clone() throws CloneNotSupportedException {
        return (ColumnMappingFieldTransformer) super.clone();
    }
}
