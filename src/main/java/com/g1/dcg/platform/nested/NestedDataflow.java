package com.g1.dcg.platform.nested;

import com.g1.dcg.stage.Peekable;

import java.util.Map;

/**
 * An embedded dataflow a stage runs once for each iteration group of its iteration port.
 */
public interface NestedDataflow
{
	Peekable getIterationPort();

	void execute(Map<String, String> options);
}
