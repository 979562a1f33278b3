package com.pb.spectrum.platform.server.common.cachedattribute;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value is the result of a bean's method, kept in a named cache.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CachedAttribute
{
	String cacheName();

	String beanName();

	String beanMethod();
}
