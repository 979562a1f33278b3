package com.pb.spectrum.platform.server.common.logging;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.MDC;

/**
 * The log names a thread is working under, innermost last. The current one is kept in the MDC under
 * {@link #MDC_KEY}, for log patterns and for {@link LogbackFilter}.
 */
public final class Slf4JLoggerStack
{
	static final String MDC_KEY = "logName";

	private static final ThreadLocal<Deque<String>> stack = ThreadLocal.withInitial(ArrayDeque::new);

	private Slf4JLoggerStack()
	{
	}

	public static void push(String logName)
	{
		Deque<String> names = stack.get();
		names.push(logName);
		MDC.put(MDC_KEY, logName);
	}

	public static void pop()
	{
		Deque<String> names = stack.get();
		names.poll();
		String current = names.peek();
		if (current != null)
		{
			MDC.put(MDC_KEY, current);
		}
		else
		{
			MDC.remove(MDC_KEY);
			stack.remove();
		}
	}
}
