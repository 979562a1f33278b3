/*
 * Converts the value of one named field in a record map from one type to another with a
 * TypeConverter and writes the result back under the same name. A data-level conversion failure
 * marks the record as failed instead of throwing. Other converter errors abort with
 * FieldTransformerException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.converter;

import com.g1.dcg.stage.type.FailDataMapException;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformer;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerException;

import java.io.Serializable;
import java.util.Map;

public class ConverterFieldTransformer implements FieldTransformer {
	private static final String FIELD_CONVERSION_FAILED = "FieldConversionFailed";
	
	private String fieldName;
	private String fromType;
	private String toType;
	private TypeConverter converter;

	public ConverterFieldTransformer(String fieldName, String fromType, String toType, TypeConverter converter) {
		this.fieldName = fieldName;
		this.fromType = fromType;
		this.toType = toType;
		this.converter = converter;
	}

	@Override
	public void transform(Map<String, Object> data) throws FieldTransformerException {
		// A missing field yields null, which is handed to the converter as is; a value that is not
		// Serializable fails the cast with ClassCastException.
		Object value = data.get(this.fieldName);
		try {
			Object convertedValue = this.converter.convert((Serializable) value);
			data.put(this.fieldName, convertedValue);
		} catch (FailDataMapException e) {
			// Mark the record as failed unless an earlier status is already set
			String status = (String) data.get("Status");
			// The field keeps its original value because the put above was skipped; a record that
			// already has a status gets no conversion details.
			if (status == null) {
				data.put("Status", "F");
				data.put("Status.Code", FIELD_CONVERSION_FAILED);
				data.put("Status.Description", 
						"Unable to convert field [" + this.fieldName + "] from type [" + this.fromType + "] to type [" + this.toType + "]: " + e.getMessage());
			}
		} catch (TypeConverterException e) {
			throw new FieldTransformerException(
					"Unable to convert field [" + this.fieldName + "] from type [" + this.fromType + "] to type [" + this.toType + "]: " + e.getMessage(), e);
		}
	}
	
	@Override
	public ConverterFieldTransformer clone() throws CloneNotSupportedException {
		// Gives the copy its own cloned converter; the name and type strings are shared with the
		// original.
		ConverterFieldTransformer transformer = (ConverterFieldTransformer)super.clone();
		transformer.converter = (TypeConverter)this.converter.clone();
		
		return transformer;
	}
}
