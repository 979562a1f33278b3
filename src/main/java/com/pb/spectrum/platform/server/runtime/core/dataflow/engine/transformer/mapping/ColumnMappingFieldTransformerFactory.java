/*
 * Builds column-mapping transformers from a transformer definition, turning its settings into
 * ColumnMappingFieldTransformerSettings with a generic unmarshaller. Each call returns a new
 * transformer with its own Mapping. The system options are not used.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.mapping;

import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformer;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerDefinition;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerException;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerFactory;
import com.pb.spectrum.platform.server.runtime.api.dataflow.FieldTransformerSettingsUnmarshaller;

import java.io.Serializable;
import java.util.Map;

public class ColumnMappingFieldTransformerFactory implements FieldTransformerFactory {

    /**
     * One typed unmarshaller per factory, reused for every definition this factory handles.
     */
    private FieldTransformerSettingsUnmarshaller<ColumnMappingFieldTransformerSettings> unmarshaller = new FieldTransformerSettingsUnmarshaller<ColumnMappingFieldTransformerSettings>();

    @Override
    public FieldTransformer createFieldTransformer(FieldTransformerDefinition definition,
                                                   Map<String, Serializable> systemOptions) throws FieldTransformerException {
        // Any failure in unmarshalling or in the constructor propagates to the caller. No
        // transformer is returned in that case.
        ColumnMappingFieldTransformerSettings settings = unmarshaller.unmarshall(definition.getSettings(),
                ColumnMappingFieldTransformerSettings.class);
        return new ColumnMappingFieldTransformer(settings);
    }

}
