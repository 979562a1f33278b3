/*
 * Instantiates a component class reflectively. It prefers a public constructor that takes a
 * Properties argument and falls back to a public no-argument constructor when there is none. The
 * class may be given as a Class or by name, in which case it is loaded and initialized first.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

public class ComponentFactory
{
	public Object createComponent(String className, Properties env) throws IllegalAccessException,
			NoSuchMethodException, InvocationTargetException, InstantiationException, IOException, ClassNotFoundException
	{
		Class clazz = Class.forName(className);

		return createComponent(clazz, env);
	}

	public Object createComponent(Class clazz, Properties env) throws IOException, IllegalAccessException, InvocationTargetException,
			InstantiationException, NoSuchMethodException
	{
		// Only a missing Properties constructor triggers the fallback. An exception thrown by that
		// constructor itself arrives wrapped in InvocationTargetException and propagates.
		try
		{
			return createComponentWithProperties(clazz, env);
		}
		catch (NoSuchMethodException e)
		{
			// swallow
		}
		// If the no-argument constructor is also missing, its NoSuchMethodException is what the
		// caller sees.
		return createComponentNoArg(clazz);
	}	
	
	
	@SuppressWarnings("unchecked")
	private Object createComponentWithProperties(Class clazz, Properties env) throws IllegalAccessException,
	InvocationTargetException, InstantiationException, NoSuchMethodException
	{
		Constructor construct = clazz.getConstructor(new Class[] { Properties.class });

		return construct.newInstance(new Object[] { env });
	}

	@SuppressWarnings("unchecked")
	private Object createComponentNoArg(Class clazz) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, InstantiationException
			
	{
		Constructor construct = clazz.getConstructor(new Class[] {});
		return construct.newInstance(new Object[] {});
	}

}
