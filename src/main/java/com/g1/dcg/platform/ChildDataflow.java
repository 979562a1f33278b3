package com.g1.dcg.platform;

import com.g1.dcg.stage.DataMap;

import java.util.List;
import java.util.Map;

/**
 * A dataflow a stage runs on rows of its own and whose output rows it gets back.
 */
public interface ChildDataflow
{
	List<DataMap> execute(List<DataMap> inputData, Map<String, String> options);
}
