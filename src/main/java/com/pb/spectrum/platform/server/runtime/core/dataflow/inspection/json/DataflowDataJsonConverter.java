package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.json;

import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.data.CorrelationInfo;
import com.pb.spectrum.platform.server.common.data.DefaultDataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.ChannelData;
import com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.DataflowData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts dataflow data to a JSON model object for marshaling.
 */
public class DataflowDataJsonConverter {

	private TypeConverterFactory typeConverterFactory;

	/**
	 * Set the type converter factory.
	 *
	 * @param typeConverterFactory
	 *            the type converter factory
	 */
	public void setTypeConverterFactory(TypeConverterFactory typeConverterFactory) {
		this.typeConverterFactory = typeConverterFactory;
	}

	/**
	 * Convert dataflow data to a JSON model object for marshaling.
	 *
	 * @param dataflowData
	 *            the data for one dataflow execution
	 *
	 * @return the dataflow data model
	 */
	public DataflowDataModel convert(DataflowData dataflowData) throws TypeConverterException {
		DataflowDataModel dataflowDataModel = new DataflowDataModel();
		dataflowDataModel.setState(dataflowData.getState());
		dataflowDataModel.setComments(dataflowData.getComments());

		List<ChannelDataModel> channels = convert(dataflowData.getChannels());
		dataflowDataModel.setChannels(channels);

		return dataflowDataModel;
	}

	/**
	 * Convert a collection of dataflow channel data for one dataflow execution.
	 *
	 * @param channels
	 *            the channels data
	 *
	 * @return the data channel data models
	 */
	private List<ChannelDataModel> convert(Collection<ChannelData> channels) throws TypeConverterException {
		List<ChannelDataModel> channelModels = new ArrayList<ChannelDataModel>();

		for (ChannelData channelData : channels) {
			ChannelDataModel channelDataModel = convert(channelData);
			channelModels.add(channelDataModel);
		}

		return channelModels;
	}

	/**
	 * Convert dataflow channel data for one dataflow execution.
	 *
	 * @param channelData
	 *            the channel data
	 *
	 * @return the data channel data model
	 */
	private ChannelDataModel convert(ChannelData channelData) throws TypeConverterException {
		ChannelDataModel channelDataModel = new ChannelDataModel();
		channelDataModel.setChannelId(channelData.getChannelId());

		List<DataMapModel> preDataModels = convert(channelData.getPreTransformDataMaps());
		channelDataModel.setPreTransformDataMaps(preDataModels);

		List<DataMapModel> postDataModels = convert(channelData.getPostTransformDataMaps());
		channelDataModel.setPostTransformDataMaps(postDataModels);

		return channelDataModel;
	}

	/**
	 * Convert a list of data maps.
	 *
	 * @param dataMaps
	 *            the data maps
	 *
	 * @return the data map models
	 */
	private List<DataMapModel> convert(List<Map<String, Object>> dataMaps) throws TypeConverterException {
		List<DataMapModel> dataMapModels = new ArrayList<DataMapModel>();

		for (Map<String, Object> dataMap : dataMaps) {
			DataMapModel dataMapModel = convert(dataMap);
			dataMapModels.add(dataMapModel);
		}

		return dataMapModels;
	}

	/**
	 * Convert a data map.
	 *
	 * @param dataMap
	 *            the data map
	 *
	 * @return the data map model
	 */
	private DataMapModel convert(Map<String, Object> dataMap) throws TypeConverterException {
		DefaultDataMap defaultDataMap = (DefaultDataMap) dataMap;
		DataMapModel dataMapModel = new DataMapModel();

		Map<String, Object> data = convertMap(defaultDataMap);
		dataMapModel.setFields(data);

		CorrelationInfo correlationInfo = defaultDataMap.getCorrelationInfo();
		if (correlationInfo != null) {
			CorrelationInfoModel correlationInfoModel = new CorrelationInfoModel();
			correlationInfoModel.setCorrelations(correlationInfo.getCorrelations());
			dataMapModel.setCorrelationInfo(correlationInfoModel);
		}

		return dataMapModel;
	}

	/**
	 * Re-map a value loaded from a data map for JSON serialization.
	 *
	 * @param value
	 *            Object potentially to be converted
	 *
	 * @return a JSON-serializable object representing the value
	 */
	private Object convertValue(Object value) throws TypeConverterException {
		if (value instanceof String) {
			return value;
		} else if (value instanceof Map) {
			return convertMap((Map<String, Object>) value);
		} else if (value instanceof List) {
			List<Object> convertedValues = new ArrayList<Object>();
			List<?> values = (List<?>) value;
			for (Object v : values) {
				convertedValues.add(convertValue(v));
			}
			return convertedValues;
		} else if (value != null) {
			if (typeConverterFactory.canConvert(value.getClass(), String.class)) {
				TypeConverter converter = typeConverterFactory.create(value.getClass(), String.class,
						FailedTransformationAction.UseDefaultValue, null, null, null);
				return converter.convert((Serializable) value);
			} else {
				return "[" + value.getClass().getName() + "]";
			}
		} else {
			return null;
		}
	}

	/**
	 * Convert a map into a structure that can be serialized to JSON.
	 *
	 * @param value
	 *            value to convert
	 */
	private Map<String, Object> convertMap(Map<String, Object> value) throws TypeConverterException {
		Map<String, Object> values = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : value.entrySet()) {
			values.put(entry.getKey(), convertValue(entry.getValue()));
		}
		return values;
	}

}
