/*
 * Static helpers that walk a throwable's chain of causes and shorten class names. Both walks
 * record the throwables already visited by identity, so a chain whose causes loop back on
 * themselves ends instead of spinning forever.
 */
package com.pb.spectrum.platform.server.common.api;

import java.util.IdentityHashMap;
import java.util.Map;

public final class ThrowableUtil
{
	private ThrowableUtil()
	{
	}

	public static Throwable getRootCause(Throwable t)
	{
		if (t == null)
		{
			return null;
		}
		Map<Throwable, Boolean> seen = new IdentityHashMap<>();
		Throwable root = t;
		seen.put(root, Boolean.TRUE);
		// Stops at the last cause not yet visited: for a chain A to B to A this returns B.
		while (root.getCause() != null && !seen.containsKey(root.getCause()))
		{
			root = root.getCause();
			seen.put(root, Boolean.TRUE);
		}
		return root;
	}

	public static <T extends Throwable> T resolveException(Throwable t, Class<T> type)
	{
		Map<Throwable, Boolean> seen = new IdentityHashMap<>();
		Throwable current = t;
		// Returns the first throwable in the chain, starting with t itself, that is an instance of
		// type, or null when none is or t is null.
		while (current != null && !seen.containsKey(current))
		{
			if (type.isInstance(current))
			{
				return type.cast(current);
			}
			seen.put(current, Boolean.TRUE);
			current = current.getCause();
		}
		return null;
	}

	public static String getUnqualifiedName(String className)
	{
		if (className == null)
		{
			return null;
		}
		// Cuts after the later of the last '.' and the last '$', so "a.b.Outer$Inner" gives
		// "Inner", and a name with neither comes back whole.
		int index = Math.max(className.lastIndexOf('.'), className.lastIndexOf('$'));
		return index < 0 ? className : className.substring(index + 1);
	}
}
