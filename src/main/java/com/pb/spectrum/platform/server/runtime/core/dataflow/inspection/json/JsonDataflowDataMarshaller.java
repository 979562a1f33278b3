package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.DataflowData;
import com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.DataflowDataMarshaller;

import java.io.Writer;

/**
 * Marshals dataflow data to JSON.
 */
public class JsonDataflowDataMarshaller implements DataflowDataMarshaller {

	private DataflowDataJsonConverter dataflowDataJsonConverter;
	private ObjectMapper objectMapper;

	/**
	 * Sets the dataflow data JSON converter.
	 *
	 * @param dataflowDataJsonConverter
	 *            the dataflow data JSON converter
	 */
	public void setDataflowDataJsonConverter(DataflowDataJsonConverter dataflowDataJsonConverter) {
		this.dataflowDataJsonConverter = dataflowDataJsonConverter;
	}

	/**
	 * Sets the object mapper for JSON marshaling support.
	 *
	 * @param objectMapper
	 *            the object mapper
	 */
	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	@Override
	public void marshal(DataflowData dataflowData, Writer writer) throws Exception {
		DataflowDataModel dataflowDataModel = dataflowDataJsonConverter.convert(dataflowData);
		objectMapper.writeValue(writer, dataflowDataModel);
	}

}
