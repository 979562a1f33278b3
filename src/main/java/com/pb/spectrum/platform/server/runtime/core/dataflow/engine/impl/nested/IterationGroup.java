package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.nested.IterationField;

import java.util.List;

/**
 * The <code>IterationGroup</code> class contains basic state for
 * Iteration Capability. When Iterating an Embedded Dataflow the data
 * are grouped into distinct sets using the data contained an iteration
 * key field. This IterationGroup is the one of the distinct group,
 * i.e. the value of the iteration key field. The IterationGroup holds
 * the value of the field in a String-ized manner. It is then used to
 * sequence the group of records through the Embedded Dataflow.
 */
public class IterationGroup {

    // Need to ensure iterator keys are unique
    private static final String FIELD_DELIMITER = "|";

    private String value;

    public IterationGroup() {
        super();
    }

    public IterationGroup(List<IterationField> fields, boolean ignoreCase, DataMap data) {
        StringBuilder sb = new StringBuilder();
        for (IterationField field : fields) {
            Object value = data.get(field.getName());
            sb.append((value == null) ? "" : value.toString()).append(FIELD_DELIMITER);
        }
        this.value = ignoreCase ? sb.toString().toLowerCase() : sb.toString();
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        IterationGroup that = (IterationGroup) o;

        if (!value.equals(that.value)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
