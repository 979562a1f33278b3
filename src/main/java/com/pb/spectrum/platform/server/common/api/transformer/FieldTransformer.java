/*
 * Transforms a map of fields in place, and exposes a public clone so callers can make copies.
 */
package com.pb.spectrum.platform.server.common.api.transformer;

import java.util.Map;

public interface FieldTransformer extends Cloneable
{
	void transform(Map<String, Object> data) throws FieldTransformerException;

	Object clone() throws CloneNotSupportedException;
}
