/*
 * Converts between a Method and a text signature made of its name followed by its JVM descriptor,
 * using ASM's Type to build and parse descriptors. It also resolves a signature back to a public
 * method of a given class.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.Type;

/**
 * 
 * Creates class signature representing method.
 *
 */
public class Signature
{
	private static final String PATTERN_DESCRIPTOR = "^(.+)(\\(.*\\).*)";
	private static final Pattern signaturePattern = Pattern.compile(PATTERN_DESCRIPTOR);
	
	public static String getSignature(Method method)
	{
		// Example: int add(int, String) gives add(ILjava/lang/String;)I.
		return method.getName() + Type.getMethodDescriptor(method);
	}
	
	public static Method getMethod(Class clazz, String signature) throws ClassNotFoundException, NoSuchMethodException
	{
		// Pattern definition:
		//     ^(.+)(\(.*\).*)
		
		Matcher matcher = signaturePattern.matcher(signature);
		// The greedy first group backtracks to the opening parenthesis, so add(I)V splits into add
		// and (I)V. Input without a parenthesized part is rejected.
		if (!matcher.matches())
		{
			throw new RuntimeException("Invalid class signature: " + signature);
		}
		String name = matcher.group(1);
		String descriptor = matcher.group(2);
		
		Type[] types = Type.getArgumentTypes(descriptor);

		Class[] parameterTypes = new Class[types.length];

		for (int i = 0; i < types.length; i++)
		{
			parameterTypes[i] = getTypeClass(types[i]);
		}

		// getMethod finds only public methods, including inherited ones, and ignores the return
		// type.
		return clazz.getMethod(name, parameterTypes);
	}

	private static Class getTypeClass(Type type) throws ClassNotFoundException
	{
		Class clazz = null;

		switch (type.getSort())
		{
			case Type.ARRAY :
			{
				Class element = getTypeClass(type.getElementType());
				
				int[] dimensions = new int[type.getDimensions()];
				Object array = Array.newInstance(element, dimensions); 
				clazz = array.getClass();
				break;
			}
			case Type.BOOLEAN :
			{
				clazz = boolean.class;
				break;
			}
			case Type.BYTE :
			{
				clazz = byte.class;
				break;
			}
			case Type.CHAR :
			{
				clazz = char.class;
				break;
			}
			case Type.DOUBLE :
			{
				clazz = double.class;
				break;
			}
			case Type.FLOAT :
			{
				clazz = float.class;
				break;
			}
			case Type.INT :
			{
				clazz = int.class;
				break;
			}
			case Type.LONG :
			{
				clazz = long.class;
				break;
			}
			case Type.OBJECT :
			{
				clazz = Class.forName(type.getClassName());
				break;
			}
			case Type.SHORT :
			{
				clazz = short.class;
				break;
			}
			case Type.VOID :
			{
				clazz = void.class;
				break;
			}
			// Any other sort leaves the result null.
			default:
				break;
		}
		return clazz;
	}
}
