/*
 * Runs one compiled Groovy script many times, handing out script instances from a commons-pool
 * pool so each evaluate call has its own binding. The constructor compiles the script once.
 * Evaluate borrows an instance, copies the context map into its binding, runs it and returns it to
 * the pool. Close unregisters the compiled class and shuts the pool.
 */
package com.pb.spectrum.platform.server.runtime.core.evaluator.groovy;

import com.pb.spectrum.platform.server.runtime.core.evaluator.Evaluator;
import com.pb.spectrum.platform.server.runtime.core.evaluator.EvaluatorException;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.runtime.InvokerHelper;

public class GroovyEvaluator implements Evaluator
{

	private GenericObjectPool pool;

	public GroovyEvaluator ( String script ) throws EvaluatorException
	{
		try
		{
			pool = new GenericObjectPool( new GroovyScriptFactory( script ) );
			// GROW makes borrowers past five active instances get a new one instead of waiting. A
			// maxIdle of zero destroys each returned instance, so every evaluate runs on a fresh
			// script.
			pool.setMaxActive( 5 );
			pool.setMaxIdle( 0 );
			pool.setWhenExhaustedAction( GenericObjectPool.WHEN_EXHAUSTED_GROW );

		}
		catch ( CompilationFailedException | IOException e )
		{
			throw new EvaluatorException( e );
		}
	}

	@Override
	public Object evaluate ( Map context ) throws EvaluatorException
	{
		Script script = null;
		try
		{
			Object value = null;
			script = (Script) pool.borrowObject();
			Binding binding = script.getBinding();
			Iterator iterator = context.entrySet().iterator();
			while ( iterator.hasNext() )
			{
				Map.Entry entry = (Map.Entry) iterator.next();
				binding.setVariable( (String) entry.getKey(), entry.getValue() );
			}
			script.setBinding( binding );
			value = script.run();
			return value;
		}
		catch ( Exception e )
		{
			throw new EvaluatorException( e );
		}
		finally
		{
			if ( script != null )
			{
				try
				{
					pool.returnObject( script );
				}
				catch ( Exception e )
				{
					throw new EvaluatorException( e );
				}
			}
		}
	}

	@Override
	public void close() throws Exception
	{
		Script script = (Script) pool.borrowObject();
		InvokerHelper.removeClass( script.getClass() );
		pool.returnObject( script );
		pool.close();
	}
}
