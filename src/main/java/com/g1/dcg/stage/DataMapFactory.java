/*
 * Creates DataMap instances, either empty or from a given Map or DataMap.
 */
package com.g1.dcg.stage;

import java.util.Map;

public interface DataMapFactory
{
	DataMap create();

	DataMap create(Map<String, ?> data);

	DataMap create(DataMap data);
}
