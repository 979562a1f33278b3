/*
 * Writes a dataflow inspection snapshot to a Writer as XML text built by hand, without an XML
 * library. marshal sets a fixed nesting: a dataflow_data root holding the state and comments, then
 * a channels element with one channel per ChannelData, each holding its pre-transform and
 * post-transform data maps. Each data map writes its correlations (channel id to index) and then
 * its fields. Field values recurse through nested maps and lists, and other objects go through the
 * injected type converter. All text content and attribute values pass through encode, while
 * element and attribute names are written as they stand.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.xml;

import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.data.DefaultDataMap;
import com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.ChannelData;
import com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.DataflowData;
import com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.DataflowDataMarshaller;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marshals dataflow data to XML.
 */
public class XmlDataflowDataMarshaller implements DataflowDataMarshaller {

	private static final Logger logger = LoggerFactory.getLogger(XmlDataflowDataMarshaller.class);

	/**
	 * These markup fragments are joined with element names by marshalStartElement and
	 * marshalEndElement; "</" is the only difference between an opening and a closing tag.
	 */
	private static final String OPEN_START_ELEMENT = "<";
	private static final String OPEN_END_ELEMENT = "</";
	private static final String CLOSE_ELEMENT = ">";

	private static final String DATAFLOWDATA_ELEMENT = "dataflow_data";
	private static final String STATE_ELEMENT = "state";
	private static final String COMMENTS_ELEMENT = "comments";
	private static final String COMMENT_ELEMENT = "comment";
	private static final String CHANNELS_ELEMENT = "channels";
	private static final String CHANNEL_ELEMENT = "channel";
	private static final String CHANNELID_ATTRIBUTE = "id";
	private static final String PRE_TRANSFORM_DATAMAPS_ELEMENT = "pre_transform_data_maps";
	private static final String POST_TRANSFORM_DATAMAPS_ELEMENT = "post_transform_data_maps";
	private static final String DATAMAP_ELEMENT = "data_map";
	private static final String CORRELATIONS_ELEMENT = "correlations";
	private static final String CORRELATION_ELEMENT = "correlation";
	private static final String CHANNELID_ELEMENT = "channel_id";
	private static final String INDEX_ELEMENT = "index";
	private static final String FIELDS_ELEMENT = "fields";
	private static final String FIELD_ELEMENT = "field";
	private static final String NAME_ELEMENT = "name";
	private static final String VALUE_ELEMENT = "value";
	private static final String ITEMS_ELEMENT = "items";

	/**
	 * Only marshalValue reads this, and only for non-null values that are not a String, Map or
	 * List; it stays null until setTypeConverterFactory is called, so such values need the factory
	 * set before marshaling.
	 */
	private TypeConverterFactory typeConverterFactory;

	/**
	 * Sets the type converter factory.
	 *
	 * @param typeConverterFactory
	 *            type converter factory
	 */
	public void setTypeConverterFactory(TypeConverterFactory typeConverterFactory) {
		this.typeConverterFactory = typeConverterFactory;
	}

	@Override
	public void marshal(DataflowData dataflowData, Writer writer) throws IOException, TypeRuntimeException,
			TypeConverterException, ConversionRuntimeException {
		logger.trace("Marshaling dataflow data: {}", dataflowData);
		// The header opens the dataflow_data root and the footer closes it, so channels must be
		// written between them for the tags to nest.
		marshalDataflowHeader(dataflowData, writer);
		marshalChannelsData(dataflowData.getChannels(), writer);
		marshalDataflowFooter(writer);
		// The writer is flushed but not closed, so the caller keeps ownership of the underlying
		// stream.
		writer.flush();
	}

	private void marshalDataflowHeader(DataflowData dataflowData, Writer writer) throws IOException {
		marshalStartElement(DATAFLOWDATA_ELEMENT, writer);
		// The state is written through toString, so getState must return a non-null value here.
		marshalElement(STATE_ELEMENT, dataflowData.getState().toString(), writer);
		marshalStartElement(COMMENTS_ELEMENT, writer);
		// An empty comment collection still yields an empty comments element.
		for (String comment : dataflowData.getComments()) {
			marshalElement(COMMENT_ELEMENT, comment, writer);
		}
		marshalEndElement(COMMENTS_ELEMENT, writer);
	}

	private void marshalChannelsData(Collection<ChannelData> channelsData, Writer writer) throws IOException,
			TypeRuntimeException, TypeConverterException, ConversionRuntimeException {
		marshalStartElement(CHANNELS_ELEMENT, writer);
		for (ChannelData channelData : channelsData) {
			marshalChannelData(channelData, writer);
		}
		marshalEndElement(CHANNELS_ELEMENT, writer);
	}

	private void marshalChannelData(ChannelData channelData, Writer writer) throws IOException, TypeRuntimeException,
			TypeConverterException, ConversionRuntimeException {
		// The channel id becomes an encoded id attribute, so a double quote in the id is written
		// as &quot;.
		marshalStartElement(CHANNEL_ELEMENT, CHANNELID_ATTRIBUTE, channelData.getChannelId(), writer);
		marshalStartElement(PRE_TRANSFORM_DATAMAPS_ELEMENT, writer);
		// Each list is wrapped in its own element, so an empty list still yields an empty
		// pre_transform_data_maps or post_transform_data_maps element.
		marshalDataMaps(channelData.getPreTransformDataMaps(), writer);
		marshalEndElement(PRE_TRANSFORM_DATAMAPS_ELEMENT, writer);
		marshalStartElement(POST_TRANSFORM_DATAMAPS_ELEMENT, writer);
		marshalDataMaps(channelData.getPostTransformDataMaps(), writer);
		marshalEndElement(POST_TRANSFORM_DATAMAPS_ELEMENT, writer);
		marshalEndElement(CHANNEL_ELEMENT, writer);
	}

	private void marshalDataMaps(List<Map<String, Object>> dataMaps, Writer writer) throws IOException,
			TypeRuntimeException, TypeConverterException, ConversionRuntimeException {
		for (Map<String, Object> dataMap : dataMaps) {
			marshalDataMap(dataMap, writer);
		}
	}

	private void marshalDataMap(Map<String, Object> dataMap, Writer writer) throws IOException, TypeRuntimeException,
			TypeConverterException, ConversionRuntimeException {
		marshalStartElement(DATAMAP_ELEMENT, writer);
		marshalStartElement(CORRELATIONS_ELEMENT, writer);
		// Every data map, including nested maps reached from marshalValue, must be a
		// DefaultDataMap; any other Map implementation fails this cast with a ClassCastException.
		DefaultDataMap defaultDataMap = (DefaultDataMap) dataMap;
		Map<String, Integer> correlationMap = defaultDataMap.getCorrelationInfo().getCorrelations();
		// One correlation is written per key, in the key set's iteration order; for example an
		// entry "out" mapped to 3 gives a correlation element holding channel_id "out" and index
		// "3".
		for (String channelId : correlationMap.keySet()) {
			marshalStartElement(CORRELATION_ELEMENT, writer);
			marshalElement(CHANNELID_ELEMENT, channelId, writer);
			marshalElement(INDEX_ELEMENT, correlationMap.get(channelId).toString(), writer);
			marshalEndElement(CORRELATION_ELEMENT, writer);
		}
		marshalEndElement(CORRELATIONS_ELEMENT, writer);
		marshalStartElement(FIELDS_ELEMENT, writer);
		// Fields follow the entry set's iteration order, each giving its name and then whatever
		// element marshalValue produces for the value.
		for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
			marshalStartElement(FIELD_ELEMENT, writer);
			marshalElement(NAME_ELEMENT, entry.getKey(), writer);
			marshalValue(entry.getValue(), writer);
			marshalEndElement(FIELD_ELEMENT, writer);
		}
		marshalEndElement(FIELDS_ELEMENT, writer);
		marshalEndElement(DATAMAP_ELEMENT, writer);
	}

	private void marshalValue(Object value, Writer writer) throws IOException, TypeRuntimeException,
			TypeConverterException, ConversionRuntimeException {
		// The element is chosen by runtime type: a String goes straight into a value element, with
		// no conversion.
		if (value instanceof String) {
			marshalElement(VALUE_ELEMENT, value, writer);
		} else if (value instanceof Map) {
			// A nested map is written as a full data_map element inside the field, with its own
			// correlations and fields.
			marshalDataMap((Map<String, Object>) value, writer);
		} else if (value instanceof List) {
			// A list becomes an items element with one marshalValue result per entry, so a list of
			// lists gives nested items elements.
			marshalStartElement(ITEMS_ELEMENT, writer);
			List listEntries = (List) value;
			for (Object listEntry : listEntries) {
				marshalValue(listEntry, writer);
			}
			marshalEndElement(ITEMS_ELEMENT, writer);
		} else if (value != null) {
			// The converter is created with UseDefaultValue as its failure action, and the value
			// is cast to Serializable before conversion, so it must implement Serializable.
			if (typeConverterFactory.canConvert(value.getClass(), String.class)) {
				TypeConverter converter = typeConverterFactory.create(value.getClass(), String.class,
						FailedTransformationAction.UseDefaultValue, null, null, null);
				marshalElement(VALUE_ELEMENT, converter.convert((Serializable) value), writer);
			} else {
				// Without a converter, the class name in square brackets stands in for the value;
				// for example a plain java.lang.Object gives "[java.lang.Object]".
				marshalElement(VALUE_ELEMENT, "[" + value.getClass().getName() + "]", writer);
			}
		} else {
			// A null field value gives an empty value element, the same output as an empty string.
			marshalElement(VALUE_ELEMENT, null, writer);
		}
	}

	private void marshalDataflowFooter(Writer writer) throws IOException {
		marshalEndElement(DATAFLOWDATA_ELEMENT, writer);
	}

	private void marshalStartElement(String elementName, Writer writer) throws IOException {
		// A null attribute name makes the other overload skip the attribute block.
		marshalStartElement(elementName, null, null, writer);
	}

	private void marshalStartElement(String elementName, String attributeName, String attributeValue, Writer writer)
			throws IOException {
		writer.write(OPEN_START_ELEMENT);
		writer.write(elementName);
		// The attribute value is encoded and wrapped in double quotes.
		if (attributeName != null) {
			writer.write(" ");
			writer.write(attributeName);
			writer.write("=\"");
			writer.write(encode(attributeValue));
			writer.write("\"");
		}
		writer.write(CLOSE_ELEMENT);
	}

	private void marshalEndElement(String elementName, Writer writer) throws IOException {
		writer.write(OPEN_END_ELEMENT);
		writer.write(elementName);
		writer.write(CLOSE_ELEMENT);
	}

	private void marshalElement(String elementName, Object value, Writer writer) throws IOException {
		marshalStartElement(elementName, writer);
		// A null value still writes the start and end tags, so the element is present but empty.
		if (value != null) {
			writer.write(encode(value.toString()));
		}
		marshalEndElement(elementName, writer);
	}

	/**
	 * Encode a string for safe passage through XML entity formatting.
	 *
	 * @param value
	 *            the value to encode for XML serialization
	 *
	 * @return the encoded value
	 */
	private String encode(String value) {
		// A null input is returned as null, not as an empty string.
		if (value == null) {
			return null;
		}
		// Each of the five XML-special characters is replaced by its entity and every other
		// character is copied unchanged; for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		char[] chars = new char[value.length()];
		value.getChars(0, value.length(), chars, 0);
		StringBuilder builder = new StringBuilder();
		for (char aChar : chars) {
			switch (aChar) {
			case '&': {
				builder.append("&amp;");
				break;
			}
			case '<': {
				builder.append("&lt;");
				break;
			}
			case '>': {
				builder.append("&gt;");
				break;
			}
			case '\'': {
				builder.append("&apos;");
				break;
			}
			case '"': {
				builder.append("&quot;");
				break;
			}
			default: {
				builder.append(aChar);
				break;
			}
			}
		}
		return builder.toString();
	}
}
