/*
 * Builds an evaluator for script text, always a new Groovy-backed one, which compiles the script
 * at creation.
 */
package com.pb.spectrum.platform.server.runtime.core.evaluator;

import com.pb.spectrum.platform.server.runtime.core.evaluator.groovy.GroovyEvaluator;

public class EvaluatorFactory
{

	public static Evaluator getEvaluator ( String script ) throws EvaluatorException
	{
		// Always a Groovy evaluator
		return new GroovyEvaluator( script );
	}
}
