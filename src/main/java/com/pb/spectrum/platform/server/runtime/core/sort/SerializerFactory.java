/*
 * Returns a new ObjectDataMapSerializer on each call, so every caller gets its own column list.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMapFactory;

public class SerializerFactory
{
	public static DataMapSerializer createSerializer(DataMapFactory dataMapFactory)
	{
		return new ObjectDataMapSerializer(dataMapFactory);
	}
}
