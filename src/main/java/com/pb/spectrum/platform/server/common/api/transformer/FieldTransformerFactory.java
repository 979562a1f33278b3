/*
 * Builds a field transformer from its definition and a map of system options, or fails with a
 * FieldTransformerException.
 */
package com.pb.spectrum.platform.server.common.api.transformer;

import java.io.Serializable;
import java.util.Map;

public interface FieldTransformerFactory
{
	FieldTransformer createFieldTransformer(FieldTransformerDefinition definition, Map<String, Serializable> systemOptions)
			throws FieldTransformerException;
}
