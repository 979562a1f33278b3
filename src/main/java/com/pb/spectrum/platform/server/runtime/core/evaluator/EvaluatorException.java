/*
 * Checked exception that evaluators throw, carrying a message, a wrapped cause, both or neither.
 */
package com.pb.spectrum.platform.server.runtime.core.evaluator;

public class EvaluatorException extends Exception
{
	public EvaluatorException()
	{
	}

	public EvaluatorException ( Exception e )
	{
		super( e );
	}

	public EvaluatorException ( String message )
	{
		super( message );
	}

	public EvaluatorException ( String message, Exception e )
	{
		super( message, e );
	}
}
