/*
 * Builds a ConverterFieldTransformer from a definition. It unmarshals the converter settings,
 * resolves the source and target type names to classes through TypeRuntimeManager, and asks
 * TypeConverterFactory for a converter between them. Both collaborators come in through setters
 * and must be set before createFieldTransformer is called.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.converter;

import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformer;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerDefinition;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerException;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerFactory;
import com.pb.spectrum.platform.server.runtime.api.convert.ConverterFieldTransformerSettings;
import com.pb.spectrum.platform.server.runtime.api.dataflow.FieldTransformerSettingsUnmarshaller;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.Serializable;
import java.util.Map;

public class ConverterFieldTransformerFactory implements FieldTransformerFactory {
	private TypeRuntimeManager typeRuntimeManager;
	private TypeConverterFactory typeConverterFactory;
	private FieldTransformerSettingsUnmarshaller<ConverterFieldTransformerSettings> unmarshaller = new FieldTransformerSettingsUnmarshaller<>();

	public void setTypeRuntimeManager(TypeRuntimeManager runtimeManager) {
		this.typeRuntimeManager = runtimeManager;
	}

	public void setTypeConverterFactory(TypeConverterFactory typeConverterFactory) {
		this.typeConverterFactory = typeConverterFactory;
	}

	@Override
	public FieldTransformer createFieldTransformer(FieldTransformerDefinition definition, Map<String, Serializable> systemOptions)
			throws FieldTransformerException {
		try {
			ConverterFieldTransformerSettings settings = this.unmarshaller.unmarshall(definition.getSettings(), ConverterFieldTransformerSettings.class);

			Class fromType = this.typeRuntimeManager.getTypeClass(settings.getFromType());

			Class toType = this.typeRuntimeManager.getTypeClass(settings.getToType());

			// The pattern reaches the converter factory through systemOptions under a key built
			// from the target type name; for example, toType Date gives
			// type_converter.Date.pattern. The caller's map is changed in place, so the entry
			// remains for later calls that share that map.
			if (settings.getPattern() != null) {
				systemOptions.put("type_converter." + settings.getToType() + ".pattern", settings.getPattern());
			}

			TypeConverter converter = this.typeConverterFactory.create(fromType, toType, settings.getAction(), settings.getLocale(),
					settings.getDefaultValue(), systemOptions);
			// A null converter means no conversion exists for this pair of types, and it is
			// reported as an exception instead of returning a transformer.
			if (converter == null) {
				throw new FieldTransformerException("Unable to find converter to convert type [" + fromType + "] to [" + toType + "]");
			}

			// The transformer gets the type names, not the resolved classes, and uses them in its
			// error messages.
			return new ConverterFieldTransformer(settings.getFieldName(), settings.getFromType(), settings.getToType(), converter);
		} catch (TypeConverterException e) {
			// Converter lookup errors are wrapped, so callers only have to handle
			// FieldTransformerException.
			throw new FieldTransformerException(e);
		}
	}
}
