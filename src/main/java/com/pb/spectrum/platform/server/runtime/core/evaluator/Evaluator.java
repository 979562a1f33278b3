/*
 * Contract for running a script against a map of named variables.
 */
package com.pb.spectrum.platform.server.runtime.core.evaluator;

import java.util.Map;

public interface Evaluator
{
	Object evaluate ( Map context ) throws EvaluatorException;
	void close() throws Exception;
}
