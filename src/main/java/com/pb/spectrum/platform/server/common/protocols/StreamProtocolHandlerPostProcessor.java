/*
 * Registers Spring beans that are URL stream handlers with the JVM for their annotated protocol.
 * The JVM keeps the handler returned for a protocol, so the factory returns one fixed
 * DelegatingHandler per protocol from delegates, and that delegate looks up the live bean in
 * handlers on every connection. Registration happens after bean initialisation and removal before
 * bean destruction, which lets a redeployed module swap the bean behind an unchanged delegate.
 */
package com.pb.spectrum.platform.server.common.protocols;

import com.pb.spectrum.api.protocolhandler.StreamProtocolHandler;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

/**
 * Registers the URL stream handler beans annotated {@link StreamProtocolHandler} with the JVM, for their protocol,
 * while their context lives. The JVM is given one URL stream handler factory, installed on the first
 * registration; for a registered protocol it returns a handler that passes each connection to the bean currently
 * registered, so that a handler can be replaced when its module is redeployed.
 */
public class StreamProtocolHandlerPostProcessor implements DestructionAwareBeanPostProcessor
{
	private static final Logger logger = LoggerFactory.getLogger(StreamProtocolHandlerPostProcessor.class);

	/**
	 * Live handler beans by protocol; a later registration replaces the entry, and destruction
	 * removes it.
	 */
	private static final Map<String, URLStreamHandler> handlers = new ConcurrentHashMap<>();
	/**
	 * One delegate per protocol, created on the first factory lookup and never removed. While no
	 * bean is registered for its protocol, its connections fail with an IOException.
	 */
	private static final Map<String, URLStreamHandler> delegates = new ConcurrentHashMap<>();
	/**
	 * Read and written only inside the synchronized installFactory.
	 */
	private static boolean factoryInstalled;

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
	{
		StreamProtocolHandler annotation = bean.getClass().getAnnotation(StreamProtocolHandler.class);
		if (annotation != null && bean instanceof URLStreamHandler)
		{
			installFactory();
			// A second bean for the same protocol replaces the first here.
			handlers.put(annotation.protocol(), (URLStreamHandler) bean);
			logger.info("Registered the URL handler of protocol {}: {}", annotation.protocol(), bean.getClass().getName());
		}
		return bean;
	}

	@Override
	public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException
	{
		StreamProtocolHandler annotation = bean.getClass().getAnnotation(StreamProtocolHandler.class);
		// The two-argument remove deletes the entry only if it still maps to this bean, so
		// destroying an old context does not unregister a newer replacement.
		if (annotation != null && handlers.remove(annotation.protocol(), bean))
		{
			logger.info("Unregistered the URL handler of protocol {}", annotation.protocol());
		}
	}

	@Override
	public boolean requiresDestruction(Object bean)
	{
		// Same test as in registration, so destruction callbacks are requested only for beans that
		// could have been registered.
		return bean.getClass().getAnnotation(StreamProtocolHandler.class) != null && bean instanceof URLStreamHandler;
	}

	private static synchronized void installFactory()
	{
		if (factoryInstalled)
		{
			return;
		}
		try
		{
			// Returns null for protocols with no registered bean, which leaves them to the JVM's
			// built-in handlers.
			URL.setURLStreamHandlerFactory(protocol -> handlers.containsKey(protocol)
					? delegates.computeIfAbsent(protocol, DelegatingHandler::new) : null);
		}
		catch (Error e)
		{
			logger.warn("A URL stream handler factory is already installed; URL handlers are not registered", e);
		}
		// Set even when installing failed, so the attempt is not repeated at every later
		// registration; beans still go into handlers.
		factoryInstalled = true;
	}

	private static final class DelegatingHandler extends URLStreamHandler
	{
		private final String protocol;

		private DelegatingHandler(String protocol)
		{
			this.protocol = protocol;
		}

		private URLStreamHandler current() throws IOException
		{
			URLStreamHandler handler = handlers.get(protocol);
			if (handler == null)
			{
				throw new IOException("No handler is registered for protocol " + protocol);
			}
			return handler;
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException
		{
			// Re-parses the URL with the current bean as its handler, because the bean's protected
			// openConnection cannot be called from this class; opening the new URL reaches it.
			return new URL(null, u.toExternalForm(), current()).openConnection();
		}

		@Override
		protected URLConnection openConnection(URL u, Proxy p) throws IOException
		{
			return new URL(null, u.toExternalForm(), current()).openConnection(p);
		}
	}
}
