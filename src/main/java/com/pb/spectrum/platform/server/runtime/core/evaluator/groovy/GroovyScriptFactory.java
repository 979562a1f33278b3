/*
 * Pool factory that compiles the script text once, in its constructor, and makes each pooled
 * object a new instance of that compiled class through its no-argument constructor.
 */
package com.pb.spectrum.platform.server.runtime.core.evaluator.groovy;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.codehaus.groovy.control.CompilationFailedException;

public class GroovyScriptFactory extends BasePoolableObjectFactory
{
	private Class scriptClass;

	public GroovyScriptFactory ( String script ) throws CompilationFailedException, IOException
	{
		try ( GroovyClassLoader gcl = new GroovyClassLoader( GroovyEvaluator.class.getClassLoader() ) )
		{
			scriptClass = gcl.parseClass( script );
		}
	}

	@Override
	public Object makeObject() throws Exception
	{
		return scriptClass.newInstance();
	}
}
